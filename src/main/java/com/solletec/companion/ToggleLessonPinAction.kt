package com.solletec.companion

internal class ToggleLessonPinAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : () -> Unit {
    override fun invoke() {
        // The pinned lesson comes from the captured LessonContent screen.
        viewModel.toggleLessonPin(screen.lesson)
    }
}
