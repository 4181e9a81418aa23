/*
 * Renders one row of a lazy list of deck downloads: the list calls this with a row index, which
 * picks the download from items and hands it, with the open and delete callbacks, to the card
 * content.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.DeckDownload

@Suppress("FunctionName")
internal class OfflineDeckItemContent(
    private val items: List<DeckDownload>,
    private val onOpenDeck: (DeckDownload) -> Unit,
    private val onDeleteDeck: (DeckDownload) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Suppress("ComposableNaming")
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Precondition: index lies in 0 until items.size, or this lookup throws.
        val download = items[index]
        // The row spans the full width, with 16dp side padding and 4dp vertical padding.
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        ) { DeckCardContent(download, onOpenDeck, onDeleteDeck) }
    }
}
