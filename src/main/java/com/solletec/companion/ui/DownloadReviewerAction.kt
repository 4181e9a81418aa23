/*
 * Zero-argument action bound to one reviewer; invoking it calls onDownload with that same
 * reviewer.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.ReviewerSummary

private class DownloadReviewerAction(
    private val onDownload: (ReviewerSummary) -> Unit,
    private val reviewer: ReviewerSummary,
) : () -> Unit {
    override fun invoke() = onDownload(reviewer)
}
