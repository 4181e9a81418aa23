/*
 * Zero-argument action bound to one reviewer; invoking it calls onOpenReviewer with that same
 * reviewer.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.ReviewerSummary

private class OpenReviewerAction(
    private val onOpenReviewer: (ReviewerSummary) -> Unit,
    private val reviewer: ReviewerSummary,
) : () -> Unit {
    override fun invoke() = onOpenReviewer(reviewer)
}
