/*
 * One-argument callback that passes the chosen reviewer summary unchanged to the view model's
 * openReviewer method.
 */
package com.solletec.companion

import com.solletec.companion.net.ReviewerSummary

internal class OpenReviewerAction(
    private val viewModel: AppViewModel,
) : Function1<ReviewerSummary, Unit> {
    override fun invoke(reviewer: ReviewerSummary) {
        viewModel.openReviewer(reviewer)
    }
}
