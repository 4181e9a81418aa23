/*
 * Renders the slide deck at index as a SlideDeckRow. It takes the cached flag from
 * downloadedDeckIds and the downloading flag from downloadingDeckId, and binds each callback to
 * that deck. An index outside items throws.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solletec.companion.net.SlideDeckSummary

@Composable
internal fun LazyItemScope.LessonContentSlideDeckItem(
    index: Int,
    items: List<SlideDeckSummary>,
    downloadedDeckIds: Set<Int>,
    downloadingDeckId: Int?,
    onOpenDeck: (SlideDeckSummary) -> Unit,
    onDownloadDeck: (SlideDeckSummary) -> Unit,
    onDownloadPptx: (SlideDeckSummary) -> Unit,
    onDeleteDeck: ((SlideDeckSummary) -> Unit)? = null,
) {
    val deck = items[index]
    val cached = deck.id in downloadedDeckIds
    // A null downloadingDeckId equals no deck id, so the row is then never shown as downloading.
    val downloading = downloadingDeckId == deck.id
    SlideDeckRow(
        deck = deck,
        cached = cached,
        downloading = downloading,
        onOpen = { onOpenDeck(deck) },
        onDownload = { onDownloadDeck(deck) },
        onDownloadPptx = { onDownloadPptx(deck) },
        onDelete = onDeleteDeck?.let { delete -> { delete(deck) } },
    )
}
