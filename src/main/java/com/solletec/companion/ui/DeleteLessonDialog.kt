/*
 * Asks the user to confirm deleting a lesson that has attempts by typing text into a field, then
 * passes that text on through DeleteLessonDialogConfirm with onConfirm. The typed text lives in a
 * MutableState remembered by the dialog. The two internal helpers read that text trimmed and write
 * it unchanged.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The typed confirmation as sent to the server: surrounding spaces dropped. */
internal fun deleteLessonDialogTyped(typed: MutableState<String>): String = typed.value.trim()

/**
 * Stores the value exactly as typed; trimming happens only when the text is read.
 */
internal fun deleteLessonDialogSetTyped(typed: MutableState<String>, value: String) {
    typed.value = value
}

/** Deleting a lesson that was used: the user types its title to confirm. */
@Composable
fun DeleteLessonDialog(title: String, attemptCount: Int, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // Remembered here, so the text survives recomposition but starts empty each time the dialog
    // enters composition; whitespace alone trims to empty and keeps Delete disabled.
    val typed = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete \"$title\"?") },
        text = {
            Column {
                // Pluralises by count: 1 gives "1 attempt", while 0 or 2 give "attempts".
                Text(
                    "This lesson has $attemptCount attempt${if (attemptCount == 1) "" else "s"}. Deleting it removes " +
                        "them too. Type the lesson title to confirm.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                OutlinedTextField(
                    value = typed.value,
                    onValueChange = DeleteLessonDialogTypedChange(typed),
                    label = { Text("Lesson title") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = DeleteLessonDialogConfirm(onConfirm, typed),
                enabled = deleteLessonDialogTyped(typed).isNotEmpty(),
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) { Text("Delete") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
