package com.solletec.companion.ui

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.PendingAttempt

// Pieces of OfflineScreen's list. Keys carry a prefix per section so they never collide.

@Composable
internal fun LazyItemScope.offlineSyncBar(
    syncing: Boolean,
    online: Boolean,
    pending: List<PendingAttempt>,
    onSyncNow: () -> Unit,
) = with(OfflineCardItem(syncing, online, pending, onSyncNow)) { Content() }

@Composable
private fun OfflineHeader(text: String) = Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) { SectionLabel(text) }

@Composable
internal fun LazyItemScope.pendingHeader() = OfflineHeader("Waiting to send")

@Composable
internal fun LazyItemScope.deckHeader() = OfflineHeader("Saved slides")

@Composable
internal fun LazyItemScope.downloadHeader() = OfflineHeader("Saved reviewers")

internal fun pendingKey(attempt: PendingAttempt): Any = "pending-${PendingAttemptIdSelector(attempt)}"

internal fun deckKey(deck: DeckDownload): Any = "deck-${DeckDownloadIdSelector(deck)}"

internal fun downloadKey(download: Download): Any = "reviewer-${download.reviewerId}"

private fun details(lessonTitle: String?, subjectName: String?) =
    listOfNotNull(lessonTitle, subjectName).joinToString(" · ").ifEmpty { null }

@Composable
internal fun LazyItemScope.pendingItem(pending: List<PendingAttempt>, index: Int) {
    val attempt = pending[index]
    ListCard(
        title = attempt.reviewerTitle,
        subtitle = "Taken ${DateUtils.getRelativeTimeSpanString(attempt.takenAt)}",
        badge = "Waiting",
        badgeColor = Color(0xFFC9971C),
        onClick = OfflineNoOpAction(),
    )
}

@Composable
internal fun LazyItemScope.deckItem(
    decks: List<DeckDownload>,
    index: Int,
    onOpenDeck: (DeckDownload) -> Unit,
    onDeleteDeck: (DeckDownload) -> Unit,
) = OfflineDeckItemContent(decks, onOpenDeck, onDeleteDeck).invoke(this, index)

/** A saved deck's card body: title, lesson and subject, slide count, Open and delete. */
@Composable
internal fun DeckCardContent(download: DeckDownload, onOpenDeck: (DeckDownload) -> Unit, onDeleteDeck: (DeckDownload) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        RowTexts(
            download.title,
            details(download.lessonTitle, download.subjectName),
            "${download.slideCount} slide${if (download.slideCount == 1) "" else "s"}",
        )
        TextButton(OpenDeckAction(onOpenDeck, download)) { Text("Open") }
        IconButton(DeleteDeckAction(onDeleteDeck, download)) {
            Icon(Icons.Filled.Delete, "Delete slides download", tint = MaterialTheme.colorScheme.error)
        }
    }
}

@Composable
internal fun LazyItemScope.downloadItem(
    downloads: List<Download>,
    index: Int,
    onTake: (Download) -> Unit,
    onDelete: (Download) -> Unit,
) {
    val download = downloads[index]
    OutlinedRowCard(null) {
        RowTexts(
            download.title,
            details(download.lessonTitle, download.subjectName),
            "${download.questionCount} question${if (download.questionCount == 1) "" else "s"}",
        )
        TextButton({ onTake(download) }) { Text("Take") }
        IconButton({ onDelete(download) }) {
            Icon(Icons.Filled.Delete, "Delete download", tint = MaterialTheme.colorScheme.error)
        }
    }
}
