/*
 * One-argument callback that passes the given reviewer summary unchanged to the view model's
 * downloadReviewer method.
 */
package com.solletec.companion

import com.solletec.companion.net.ReviewerSummary

internal class DownloadReviewerAction(
    private val viewModel: AppViewModel,
) : Function1<ReviewerSummary, Unit> {
    override fun invoke(reviewer: ReviewerSummary) {
        viewModel.downloadReviewer(reviewer)
    }
}
