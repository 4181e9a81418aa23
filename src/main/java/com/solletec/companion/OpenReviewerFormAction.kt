package com.solletec.companion

internal class OpenReviewerFormAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : () -> Unit {
    override fun invoke() {
        // The reviewer form receives the screen's lesson, not an id.
        viewModel.openReviewerForm(screen.lesson)
    }
}
