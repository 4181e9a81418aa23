/*
 * Builds the rows that list a lesson's reviewers and slide decks. Both rows share one layout:
 * OutlinedRowCard inside WhiteOutlinedCard, with RowTexts filling the free width and icon buttons
 * at the end. The download icon reflects flags supplied by the caller. The delete icon appears
 * only when a delete callback is passed, so the caller controls who may delete. plural and byline
 * build the grey detail lines.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Slideshow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.SlideDeckSummary

/** White outlined card, the look of the app's list rows. */
@Composable
internal fun WhiteOutlinedCard(content: @Composable ColumnScope.() -> Unit) {
    // The border uses the same 16dp rounded shape as the card so the outline follows its corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
        content = content,
    )
}

/** One row in a white outlined card; tappable when onClick is given. */
@Composable
internal fun OutlinedRowCard(onClick: (() -> Unit)?, content: @Composable RowScope.() -> Unit) {
    WhiteOutlinedCard {
        // clickable is applied before padding, so the padded area is part of the tap target; with
        // a null onClick the row is not clickable at all.
        Row(
            modifier = (if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .fillMaxWidth()
                .padding(start = 16.dp, end = 4.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** Bold title over grey detail lines (null lines are skipped), taking the row's free width. */
@Composable
internal fun RowScope.RowTexts(title: String, vararg lines: String?) {
    // weight(1f) takes the width left after the trailing icon buttons, so long titles wrap instead
    // of pushing the buttons off.
    Column(Modifier.weight(1f).padding(vertical = 4.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        // Null lines are dropped, so a missing byline leaves no blank line.
        lines.filterNotNull().forEach {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun DownloadButton(downloaded: Boolean, downloading: Boolean, onDownload: () -> Unit) {
    IconButton(onClick = onDownload, enabled = !downloading) {
        // downloading is checked first, so an item being fetched shows the spinner even if it is
        // already marked downloaded; the button is disabled meanwhile.
        when {
            downloading -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            downloaded -> Icon(Icons.Filled.CheckCircle, "Saved offline", tint = Color(0xFF2E7D32))
            else -> Icon(Icons.Filled.Download, "Download for offline")
        }
    }
}

@Composable
private fun DeleteButton(description: String, onDelete: (() -> Unit)?) {
    // With no callback nothing is drawn, so the row has no empty slot.
    if (onDelete != null) {
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, description, tint = MaterialTheme.colorScheme.error) }
    }
}

/**
 * Example: 1 gives "1 question" and 0 gives "0 questions".
 */
private fun plural(n: Int, word: String) = "$n $word${if (n == 1) "" else "s"}"

/**
 * Joins the grade level and "by" author with a dot; e.g. "Grade 5" and null give "Grade 5", and
 * two nulls give an empty string that ifEmpty turns into null.
 */
private fun byline(gradeLevel: String?, createdBy: String?) =
    listOfNotNull(gradeLevel, createdBy?.let { "by $it" }).joinToString(" · ").ifEmpty { null }

@Composable
internal fun ReviewerRow(
    item: ReviewerSummary,
    isDownloaded: Boolean,
    isDownloading: Boolean,
    onClick: () -> Unit,
    onDownload: () -> Unit,
    onViewPdf: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // Tapping the row calls onClick, while the icon buttons take their own taps and call their own
    // callbacks.
    OutlinedRowCard(onClick) {
        RowTexts(item.title, plural(item.questionCount, "question"), byline(item.gradeLevel, item.createdBy))
        DownloadButton(isDownloaded, isDownloading, onDownload)
        IconButton(onClick = onViewPdf) { Icon(Icons.Filled.PictureAsPdf, "View PDF") }
        DeleteButton("Delete reviewer", onDelete)
    }
}

@Composable
internal fun SlideDeckRow(
    deck: SlideDeckSummary,
    cached: Boolean,
    downloading: Boolean,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
    onDownloadPptx: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // Same layout as ReviewerRow: cached drives the download icon, and the slideshow button calls
    // onDownloadPptx.
    OutlinedRowCard(onOpen) {
        RowTexts(deck.title, plural(deck.slideCount, "slide"), byline(deck.gradeLevel, deck.createdBy))
        DownloadButton(cached, downloading, onDownload)
        IconButton(onClick = onDownloadPptx) { Icon(Icons.Filled.Slideshow, "Download PPTX") }
        DeleteButton("Delete slides", onDelete)
    }
}
