package com.solletec.companion

internal class ToggleLessonVisibilityAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : () -> Unit {
    override fun invoke() {
        // The screen is fixed when this action is built.
        viewModel.toggleLessonVisibility(screen.lesson)
    }
}
