/*
 * Header for the slides section that shows the deck count, e.g. four decks give "Slides (4)".
 */
package com.solletec.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solletec.companion.net.SlideDeckSummary

@Composable
internal fun LazyItemScope.LessonContentSlidesHeader(decks: List<SlideDeckSummary>) {
    SectionLabel("Slides (${decks.size})")
}
