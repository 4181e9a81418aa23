package com.solletec.companion

internal class CreateLessonAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonForm,
) : (String, Int?, Int?) -> Unit {
    override fun invoke(title: String, gradeLevelId: Int?, termId: Int?) {
        // A null grade level or term is passed on as null, and the subject comes from the LessonForm
        // screen.
        viewModel.createLesson(screen.subject, title, gradeLevelId, termId)
    }
}
