/*
 * Lays out one lesson as a single LazyColumn: a header card, an editing button bar when canEdit is
 * true, then a reviewers section and a slide deck section, each with its own header and empty
 * state. Every user action is handed out through a callback. canEdit also decides whether rows get
 * a delete callback. The only state kept here is whether the rename dialog is open, plus the draft
 * title inside it.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.SlideDeckSummary

/** One lesson: its header, the authoring bar for editors, then its reviewers and slide decks. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LessonContentScreen(
    lesson: Lesson,
    canEdit: Boolean,
    reviewers: List<ReviewerSummary>,
    slideDecks: List<SlideDeckSummary>,
    downloadedReviewerIds: Set<Int>,
    downloadingReviewerId: Int?,
    downloadedDeckIds: Set<Int>,
    downloadingDeckId: Int?,
    onOpenReviewer: (ReviewerSummary) -> Unit,
    onDownloadReviewer: (ReviewerSummary) -> Unit,
    onViewPdf: (ReviewerSummary) -> Unit,
    onDeleteReviewer: (ReviewerSummary) -> Unit,
    onOpenDeck: (SlideDeckSummary) -> Unit,
    onDownloadDeck: (SlideDeckSummary) -> Unit,
    onDownloadPptx: (SlideDeckSummary) -> Unit,
    onDeleteDeck: (SlideDeckSummary) -> Unit,
    onTogglePin: () -> Unit,
    onRename: (String) -> Unit,
    onToggleVisibility: () -> Unit,
    onDelete: () -> Unit,
    onAddReviewer: () -> Unit,
    onAddDeck: () -> Unit,
    onOpenMaterials: () -> Unit,
    onBorrow: () -> Unit,
    onAddFiles: () -> Unit,
) {
    // Plain remember, so an open rename dialog is closed again if the screen is recreated.
    var renaming by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // The header receives the list sizes, so its counts always match what is listed below.
        item { LessonHeader(lesson, reviewers.size, slideDecks.size) }
        if (canEdit) {
            item {
                FlowRow(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Labels follow the lesson's current flags, so each button names the change it
                    // will make.
                    OutlinedButton(onTogglePin) { Text(if (lesson.isPinned) "Unpin" else "Pin") }
                    // Rename is the only action handled here: it opens the dialog below instead of
                    // calling out.
                    OutlinedButton({ renaming = true }) { Text("Rename") }
                    OutlinedButton(onToggleVisibility) { Text(if (lesson.isPrivate) "Make public" else "Make private") }
                    OutlinedButton(onDelete) { Text("Delete") }
                    OutlinedButton(onOpenMaterials) { Text("Materials") }
                    OutlinedButton(onBorrow) { Text("Borrow") }
                    OutlinedButton(onAddFiles) { Text("Add files") }
                    OutlinedButton(onAddReviewer) { Text("New reviewer") }
                    OutlinedButton(onAddDeck) { Text("New slides") }
                }
            }
        }
        // The section header gets the whole list; the padding lines it up with the cards' 16dp
        // margin.
        item { Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) { LessonContentReviewersHeader(reviewers) } }
        // The empty state is an extra item; with no reviewers the items call that follows adds
        // nothing.
        if (reviewers.isEmpty()) item { EmptyState("No reviewers yet.") }
        // Keys let the list keep each row's state when reviewers are added or removed; only
        // editors get a delete callback, so other users see no delete icon.
        items(
            count = reviewers.size,
            key = { LessonContentReviewerKey(reviewers[it]) },
            contentType = LessonContentReviewersContentTypeLookup(LessonContentDefaultContentType, reviewers),
            itemContent = ReviewerItemContent(
                reviewers, downloadedReviewerIds, downloadingReviewerId, onOpenReviewer, onDownloadReviewer, onViewPdf,
                onDelete = if (canEdit) onDeleteReviewer else null,
            ),
        )
        item { Box(Modifier.padding(start = 16.dp, end = 16.dp, top = 8.dp)) { LessonContentSlidesHeader(slideDecks) } }
        if (slideDecks.isEmpty()) item { EmptyState("No slides yet.") }
        // Same pattern as the reviewers section: keyed items, with onDeleteDeck passed only when
        // canEdit is true.
        items(
            count = slideDecks.size,
            key = { LessonContentDeckKey(slideDecks[it]) },
            contentType = LessonContentSlidesContentTypeLookup(LessonContentDefaultContentType, slideDecks),
        ) { index ->
            LessonContentSlideDeckItem(
                index, slideDecks, downloadedDeckIds, downloadingDeckId, onOpenDeck, onDownloadDeck, onDownloadPptx,
                onDeleteDeck = if (canEdit) onDeleteDeck else null,
            )
        }
    }
    if (renaming) {
        // Remembered inside the if, so the draft is dropped when the dialog closes and each
        // opening starts from the current lesson.title.
        val title = remember { mutableStateOf(lesson.title) }
        // Save is enabled only for a non-blank draft; the lambda given to RenameConfirmAction
        // closes the dialog before calling onRename.
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { Text("Rename lesson") },
            text = {
                OutlinedTextField(title.value, RenameTitleChange(title), label = { Text("Title") }, singleLine = true)
            },
            confirmButton = {
                TextButton(
                    RenameConfirmAction({ renaming = false; onRename(it) }, title),
                    enabled = title.value.isNotBlank(),
                ) { Text("Save") }
            },
            dismissButton = { TextButton({ renaming = false }) { Text("Cancel") } },
        )
    }
}

/** Navy card: title, subject, term and grade, counts and the private mark. */
@Composable
private fun LessonHeader(lesson: Lesson, reviewerCount: Int, deckCount: Int) {
    val brush = Brush.linearGradient(listOf(Color(0xFF0B2E6B), Color(0xFF1E4FA3)))
    // clip comes before background so the gradient is cut to the rounded corners, and the inner
    // 16dp padding spaces the text from the edges.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp)).background(brush).padding(16.dp),
    ) {
        Text(lesson.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = Color.White)
        lesson.subjectName?.let { Text(it, style = MaterialTheme.typography.labelLarge, color = Color(0xFFF2C230)) }
        // A missing term, grade or author is skipped, and the line is hidden when all three are
        // null.
        val details = listOfNotNull(lesson.termName, lesson.gradeLevelName, lesson.createdBy?.let { "by $it" })
        if (details.isNotEmpty()) Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Color.White)
        // fileCount is left out when null, while both other counts always show; e.g. fileCount 1,
        // 3 reviewers and no decks give "1 file · 3 reviewers · 0 slide decks".
        val counts = listOfNotNull(
            lesson.fileCount?.let { "$it file${if (it == 1) "" else "s"}" },
            "$reviewerCount reviewer${if (reviewerCount == 1) "" else "s"}",
            "$deckCount slide deck${if (deckCount == 1) "" else "s"}",
        )
        Text(counts.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Color.White)
        // Shown only for private lessons; public lessons get no mark.
        if (lesson.isPrivate) Text("🔒 Private", style = MaterialTheme.typography.labelMedium, color = Color.White)
    }
}
