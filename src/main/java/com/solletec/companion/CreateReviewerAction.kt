package com.solletec.companion

internal class CreateReviewerAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : (List<Int>, Map<String, Int>, Int, Boolean, Boolean) -> Unit {
    override fun invoke(
        fileIds: List<Int>,
        counts: Map<String, Int>,
        systemFileId: Int,
        pageRangeEnabled: Boolean,
        exoticFeatures: Boolean,
    ) {
        // The argument order must match createReviewer; both Booleans are positional, so swapping
        // them still compiles silently.
        viewModel.createReviewer(
            (screen as Screen.ReviewerForm).lesson,
            fileIds,
            counts,
            systemFileId,
            pageRangeEnabled,
            exoticFeatures,
        )
    }
}
