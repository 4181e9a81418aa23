/*
 * Opens a reviewer's PDF by passing only its id and title to the view model's viewReviewerPdf.
 */
package com.solletec.companion

import com.solletec.companion.net.ReviewerSummary

internal class ViewReviewerPdfAction(
    private val viewModel: AppViewModel,
) : Function1<ReviewerSummary, Unit> {
    override fun invoke(reviewer: ReviewerSummary) {
        viewModel.viewReviewerPdf(reviewer.id, reviewer.title)
    }
}
