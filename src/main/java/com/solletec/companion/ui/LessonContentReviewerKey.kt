/*
 * Builds a reviewer's list key from its id, e.g. id 3 gives "reviewer-3".
 */
package com.solletec.companion.ui

import com.solletec.companion.net.ReviewerSummary

internal object LessonContentReviewerKey : (ReviewerSummary) -> Any {
    override fun invoke(reviewer: ReviewerSummary) = "reviewer-${reviewer.id}"
}
