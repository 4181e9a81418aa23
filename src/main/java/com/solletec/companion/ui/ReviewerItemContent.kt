package com.solletec.companion.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.solletec.companion.net.ReviewerSummary

// Item content for the reviewer list; the Int is the index into items.
internal fun ReviewerItemContent(
    items: List<ReviewerSummary>,
    downloadedIds: Set<Int>,
    downloadingId: Int?,
    onOpenReviewer: (ReviewerSummary) -> Unit,
    onDownload: (ReviewerSummary) -> Unit,
    onViewPdf: (ReviewerSummary) -> Unit,
    onDelete: ((ReviewerSummary) -> Unit)? = null,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val isDownloaded = downloadedIds.contains(item.id)
    val isDownloading = downloadingId == item.id
    ReviewerRow(
        item = item,
        isDownloaded = isDownloaded,
        isDownloading = isDownloading,
        onClick = remember(onOpenReviewer, item) { { onOpenReviewer(item) } },
        onDownload = remember(onDownload, item) { { onDownload(item) } },
        onDelete = onDelete?.let { delete -> { delete(item) } },
        onViewPdf = remember(onViewPdf, item) { { onViewPdf(item) } }
    )
}
