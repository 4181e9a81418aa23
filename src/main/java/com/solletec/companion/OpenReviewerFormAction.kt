package com.solletec.companion

internal class OpenReviewerFormAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        // The screen must be LessonContent; the reviewer form receives that lesson, not an id.
        viewModel.openReviewerForm((screen as Screen.LessonContent).lesson)
    }
}
