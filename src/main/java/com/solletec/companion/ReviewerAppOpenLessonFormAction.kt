package com.solletec.companion

@Suppress("UNUSED_VARIABLE", "UnusedVariable", "LocalVariableName")
internal class ReviewerAppOpenLessonFormAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : Function0<Unit> {
    override fun invoke() {
        // The screen must be Screen.Lessons; any other screen makes this cast throw
        // ClassCastException.
        viewModel.openLessonForm((screen as Screen.Lessons).subject)
    }
}
