/*
 * Shows a dialog that lists other lessons and their files so the user can pick files to borrow.
 * The caller owns BorrowState and every change to it. Each tap sends a file id through onToggle
 * and the caller decides how the selection changes; this code only reads state.selected to draw
 * the checks. Files marked alreadyBorrowed are drawn checked but disabled, and every row is frozen
 * while state.submitting is true. Borrow is enabled by state.canSubmit alone, and Cancel or a tap
 * outside calls onDismiss.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletec.companion.BorrowState

/** Picks files of other lessons to borrow; files already borrowed show checked and locked. */
@Composable
fun BorrowMaterialsDialog(state: BorrowState, onToggle: (Int) -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Borrow materials") },
        text = {
            Column(Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                if (state.loading) CircularProgressIndicator(Modifier.padding(16.dp).align(Alignment.CenterHorizontally))
                state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                // Checked against loading so the empty message does not appear while sources are
                // still being fetched; an error and this message can show together.
                if (!state.loading && state.sources.isEmpty()) {
                    Text("No other lessons have materials to borrow.", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                state.sources.forEach { source ->
                    Text(source.title, Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    // colorFor gives the same colour for the same subject name in every lesson.
                    source.subject?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = colorFor(it)) }
                    source.files.forEach { file ->
                        val locked = file.alreadyBorrowed
                        // Both the row and the Checkbox call onToggle with the same enabled rule,
                        // so tapping anywhere on the row toggles the file.
                        Row(
                            Modifier.fillMaxWidth().clickable(enabled = !locked && !state.submitting) { onToggle(file.id) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(
                                checked = locked || file.id in state.selected,
                                onCheckedChange = { onToggle(file.id) },
                                enabled = !locked && !state.submitting,
                            )
                            Column {
                                Text(file.title, style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    humanFileSize(file.sizeBytes) + if (locked) " · already borrowed" else "",
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm, enabled = state.canSubmit) { Text("Borrow") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
