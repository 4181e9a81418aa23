/*
 * Sends the captured LessonContent screen's lesson with the entered title to updateLessonTitle.
 */
package com.solletec.companion

internal class UpdateLessonTitleAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : (String) -> Unit {
    override fun invoke(title: String) {
        viewModel.updateLessonTitle(screen.lesson, title)
    }
}
