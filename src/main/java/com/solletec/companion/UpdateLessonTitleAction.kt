package com.solletec.companion

internal class UpdateLessonTitleAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : (String) -> Unit {
    override fun invoke(title: String) {
        // This throws ClassCastException unless the screen given at construction is
        // Screen.LessonContent.
        viewModel.updateLessonTitle((screen as Screen.LessonContent).lesson, title)
    }
}
