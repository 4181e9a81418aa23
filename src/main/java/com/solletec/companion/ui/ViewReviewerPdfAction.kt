/*
 * Zero-argument action bound to one reviewer; invoking it calls onViewPdf with that same reviewer.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.ReviewerSummary

private class ViewReviewerPdfAction(
    private val onViewPdf: (ReviewerSummary) -> Unit,
    private val reviewer: ReviewerSummary,
) : () -> Unit {
    override fun invoke() = onViewPdf(reviewer)
}
