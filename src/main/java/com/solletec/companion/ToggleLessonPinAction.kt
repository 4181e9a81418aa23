package com.solletec.companion

internal class ToggleLessonPinAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        // The pinned lesson comes from the captured LessonContent screen; any other screen throws
        // here.
        viewModel.toggleLessonPin((screen as Screen.LessonContent).lesson)
    }
}
