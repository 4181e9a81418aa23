package com.solletec.companion

internal class ToggleLessonVisibilityAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        // The screen is fixed when this action is built; it must be LessonContent or the cast
        // throws.
        viewModel.toggleLessonVisibility((screen as Screen.LessonContent).lesson)
    }
}
