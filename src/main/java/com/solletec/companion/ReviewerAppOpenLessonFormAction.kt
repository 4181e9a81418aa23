/*
 * Callback bound to one Lessons screen that opens the lesson form for that screen's subject.
 */
package com.solletec.companion

internal class ReviewerAppOpenLessonFormAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.Lessons,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.openLessonForm(screen.subject)
    }
}
