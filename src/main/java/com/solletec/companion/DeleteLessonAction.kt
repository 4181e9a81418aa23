package com.solletec.companion

internal class DeleteLessonAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : () -> Unit {
    override fun invoke() {
        // This deletes the lesson held by the captured LessonContent screen.
        viewModel.deleteLesson(screen.lesson)
    }
}
