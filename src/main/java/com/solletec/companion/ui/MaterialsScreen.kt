/*
 * Renders a lesson's uploaded files as a list of cards and asks for confirmation before a file is
 * deleted or unlinked. MaterialsScreen shows a spinner, an empty message or the list, and each row
 * only passes its file to the caller's callback rather than deleting anything itself.
 * DeleteMaterialDialog gets the file and a deleting flag from the caller. While that flag is true,
 * the dialog cannot be dismissed and both of its buttons are disabled.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.MaterialsResponse
import com.solletec.companion.net.UploadedFileSummary

/**
 * Lesson materials: lists the lesson's files, both its own and the ones it borrowed (each
 * borrowed file labelled with its owning lesson). When the lesson can be edited, every row
 * gets a delete button that hands the file to [onDeleteRequest].
 */
@Composable
fun MaterialsScreen(
    lesson: Lesson,
    materials: MaterialsResponse?,
    loading: Boolean,
    onDeleteRequest: (UploadedFileSummary) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null response and a null file list both become an empty list, so the branches below need
    // no null checks.
    val files = materials?.uploadedFiles.orEmpty()

    Column(modifier = modifier.fillMaxSize()) {
        when {
            // The spinner appears only while nothing has been fetched yet. During a reload that
            // already has materials, the old list stays on screen.
            loading && materials == null -> LoadingBox(Modifier.fillMaxSize())
            // Also reached when materials is null and loading is false, so an absent response
            // shows the empty message rather than a spinner.
            files.isEmpty() ->
                EmptyState("No materials on this lesson yet.", Modifier.fillMaxSize())
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // The count covers owned and borrowed files together.
                item { SectionLabel("Materials (${files.size})") }
                // Keying by id keeps each row's identity when a file is removed from the list.
                // LazyColumn rejects duplicate keys, so two files with the same id would throw.
                items(files, key = { it.id }) { f ->
                    MaterialRow(f, canDelete = lesson.canEdit, onDelete = { onDeleteRequest(f) })
                }
            }
        }
    }
}

@Composable
private fun MaterialRow(file: UploadedFileSummary, canDelete: Boolean, onDelete: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight gives the text column all width left over after the button, keeping the
            // delete icon pinned to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    file.title,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // A borrowed file shows its source instead of its size, so the size is only ever
                // shown for files the lesson owns.
                val subtitle = file.borrowedFrom?.let { "Borrowed from ${it.lessonTitle}" }
                    ?: humanFileSize(file.sizeBytes)
                Text(
                    subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (file.borrowedFrom != null)
                        MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Editability of the lesson alone decides this, so owned and borrowed rows get the
            // button alike; only the icon's description differs.
            if (canDelete) {
                IconButton(onClick = onDelete) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = if (file.borrowedFrom != null) "Remove borrowed material"
                            else "Delete material",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    }
}

/**
 * Examples: 1023 gives "1023 B", 1536 gives "2 KB" because %.0f rounds 1.5 up, and 1048576 gives
 * "1.0 MB". Negative values fall through to bytes. format uses the default locale, so the decimal
 * separator can be a comma.
 */
internal fun humanFileSize(bytes: Long): String = when {
    bytes >= 1024 * 1024 -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    bytes >= 1024 -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}

/**
 * Confirmation for deleting (or unlinking) a file — differs by ownership.
 *
 * `borrowedFrom == null` means this lesson owns the file: the warning says the file is going for
 * good, and the button reads "Delete". A borrowed file is only unlinked here (the owning lesson
 * still has it), so the warning says that and the button reads "Remove".
 */
@Composable
fun DeleteMaterialDialog(
    file: UploadedFileSummary,
    deleting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    val borrowed = file.borrowedFrom != null
    // Dismissal is ignored while deleting, so tapping outside the dialog or pressing back cannot
    // close it mid-operation.
    AlertDialog(
        onDismissRequest = { if (!deleting) onDismiss() },
        title = {
            Text(
                if (borrowed) "Remove \"${file.title}\"?"
                else "Delete \"${file.title}\"?"
            )
        },
        text = {
            Text(
                if (borrowed) {
                    "This only removes the link on this lesson — the file stays with " +
                        "${file.borrowedFrom?.lessonTitle}, the lesson that owns it."
                } else {
                    "This file is deleted for good. If another lesson borrowed it, it disappears from that lesson too."
                }
            )
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !deleting) {
                // The small spinner replaces the label while deleting. The button is also disabled
                // then, so a second confirm cannot be sent.
                if (deleting) CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                ) else Text(if (borrowed) "Remove" else "Delete")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !deleting) { Text("Cancel") }
        }
    )
}
