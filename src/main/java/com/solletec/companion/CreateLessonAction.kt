package com.solletec.companion

internal class CreateLessonAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : (String, Int?, Int?) -> Unit {
    override fun invoke(title: String, year: Int?, week: Int?) {
        // A null year or week is passed on as null, and the subject comes from the LessonForm
        // screen.
        viewModel.createLesson((screen as Screen.LessonForm).subject, title, year, week)
    }
}
