package com.solletec.companion.ui

import com.solletec.companion.net.ReviewerSummary

internal object LessonContentReviewerKey : (ReviewerSummary) -> Any {
    /**
     * Duplicate reviewer ids would give duplicate keys, for example two "reviewer-7".
     */
    override fun invoke(p1: ReviewerSummary) = "reviewer-${p1.id}"
}
