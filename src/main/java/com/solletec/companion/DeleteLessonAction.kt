package com.solletec.companion

internal class DeleteLessonAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        // This deletes the lesson held by the captured screen, which must be Screen.LessonContent.
        viewModel.deleteLesson((screen as Screen.LessonContent).lesson)
    }
}
