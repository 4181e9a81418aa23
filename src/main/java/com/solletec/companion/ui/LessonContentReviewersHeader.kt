/*
 * Header for the reviewer section that shows the list size, e.g. three sets give "Reviewers (3)".
 */
package com.solletec.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solletec.companion.net.ReviewerSummary

@Composable
internal fun LazyItemScope.LessonContentReviewersHeader(sets: List<ReviewerSummary>) {
    SectionLabel("Reviewers (${sets.size})")
}
