/*
 * Renders the offline area as either one empty-state message or one scrolling list built from
 * three caller-supplied lists, plus a small status card. The screen holds no state of its own.
 * Every action goes back out through the callback parameters, and the online and syncing flags
 * reach only the sync bar. Sections always appear in the order pending attempts, decks, then
 * reviewers, and an empty section is left out along with its header.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.PendingAttempt

/**
 * Everything the device can use offline: saved reviewers, saved
 * slide decks, and attempts that have not been sent yet.
 */
@Composable
fun OfflineScreen(
    downloads: List<Download>,
    deckDownloads: List<DeckDownload>,
    pending: List<PendingAttempt>,
    online: Boolean,
    syncing: Boolean,
    onTake: (Download) -> Unit,
    onDelete: (Download) -> Unit,
    onOpenDeck: (DeckDownload) -> Unit,
    onDeleteDeck: (DeckDownload) -> Unit,
    onSyncNow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The empty message shows only when all three lists are empty, so a single pending attempt is
    // enough to draw the list instead.
    if (downloads.isEmpty() && deckDownloads.isEmpty() && pending.isEmpty()) {
        EmptyState(
            "Nothing saved yet. Open a reviewer or slide deck and tap Download to keep it on this device, then you can use it with no connection.",
            modifier
        )
        // Returning here keeps the empty state and the list from both being composed.
        return
    }
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        if (pending.isNotEmpty()) {
            // The sync bar lives inside the pending section, so it disappears once nothing is
            // waiting to send.
            item { offlineSyncBar(syncing, online, pending, onSyncNow) }
            item { pendingHeader() }
            // Keys must be unique across all three sections, because LazyColumn rejects a repeated
            // key within one list.
            items(
                count = pending.size,
                key = { idx -> pendingKey(pending[idx]) },
            ) { index -> pendingItem(pending, index) }
        }
        if (deckDownloads.isNotEmpty()) {
            item { deckHeader() }
            items(
                count = deckDownloads.size,
                key = { idx -> deckKey(deckDownloads[idx]) },
            ) { index -> deckItem(deckDownloads, index, onOpenDeck, onDeleteDeck) }
        }
        if (downloads.isNotEmpty()) {
            item { downloadHeader() }
            items(
                count = downloads.size,
                key = { idx -> downloadKey(downloads[idx]) },
            ) { index -> downloadItem(downloads, index, onTake, onDelete) }
        }
    }
}

@Composable
fun OfflineBanner(pendingCount: Int) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
    ) {
        // A count of 1 gives "1 attempt" and 3 gives "3 attempts", while zero or below shows the
        // downloaded-content message instead.
        Text(
            text = if (pendingCount > 0) {
                "Offline — $pendingCount attempt${if (pendingCount == 1) "" else "s"} will send when you reconnect."
            } else {
                "Offline — you can still take anything you have downloaded."
            },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
