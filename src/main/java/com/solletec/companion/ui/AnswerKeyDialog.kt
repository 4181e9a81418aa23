/*
 * Renders the answer-key flow as an AlertDialog whose buttons and body both switch on state.step.
 * The dialog keeps no state of its own. Code edits, resend, verify and dismiss go out through
 * callbacks, so the caller owns AnswerKeyState and moves it between steps. In the Content step,
 * AnswerKeyList numbers each entry by the position of its question in the questions list and sorts
 * by that number.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solletec.companion.AnswerKeyState
import com.solletec.companion.AnswerKeyStep
import com.solletec.companion.net.AnswerKeyEntry
import com.solletec.companion.net.Question

/**
 * The answer-key flow as a dialog. Steps: a spinner while the code is requested, then the
 * code-entry form, then this reviewer's full list: number, the correct answer in bold, and the
 * explanation in italics when one exists.
 */
@Composable
fun AnswerKeyDialog(
    state: AnswerKeyState,
    questions: List<Question>,
    onCodeChange: (String) -> Unit,
    onResend: () -> Unit,
    onVerify: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (state.step) {
                // Submit stays disabled while a request is in flight or while the code is empty or
                // only whitespace. Every other step shows a single Dismiss button.
                AnswerKeyStep.EnterCode -> TextButton(onClick = onVerify, enabled = !state.busy && state.code.isNotBlank()) { Text("Submit") }
                else -> TextButton(onClick = onDismiss) { Text("Dismiss") }
            }
        },
        dismissButton = {
            if (state.step == AnswerKeyStep.EnterCode) TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("View answer key") },
        text = {
            when (state.step) {
                AnswerKeyStep.RequestingCode -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    // The spinner shows only while busy. If busy clears with an error set, this
                    // step shows just the error text.
                    if (state.busy) CircularProgressIndicator(Modifier.padding(vertical = 16.dp))
                    state.error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                }
                AnswerKeyStep.EnterCode -> Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                    // When no email is known, a generic prompt is shown instead.
                    Text(
                        state.email?.let { "We sent a code to $it. Enter it below." } ?: "Enter the code we sent you.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    OutlinedTextField(
                        value = state.code, onValueChange = onCodeChange, singleLine = true,
                        label = { Text("Verification code") },
                        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    )
                    state.error?.let {
                        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(top = 8.dp))
                    }
                    // Resend is disabled while busy, so it cannot be pressed again until the
                    // current request finishes.
                    TextButton(onClick = onResend, enabled = !state.busy) { Text("Resend code") }
                }
                // The questions list is passed along only to number and order the entries.
                AnswerKeyStep.Content -> AnswerKeyList(state.entries, questions)
            }
        },
    )
}

/** Answer key in reviewer order by question number; entries without one go last. */
@Composable
private fun AnswerKeyList(entries: List<AnswerKeyEntry>, questions: List<Question>) {
    // Maps each question id to its 1-based position. For example, questions [a, b, c] give a→1,
    // b→2, c→3. If an id appears twice, the later position wins, because associate overwrites
    // earlier keys.
    val index = questions.withIndex().associate { it.value.id to it.index + 1 }
    // sortedBy is stable, so entries whose question is not in the list keep their relative order
    // at the end under Int.MAX_VALUE.
    val sorted = entries.sortedBy { index[it.questionId] ?: Int.MAX_VALUE }
    if (sorted.isEmpty()) {
        Text("This reviewer has no questions yet.", color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium)
        // Returning here skips building the scrolling column.
        return
    }
    Column(
        horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top,
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
    ) {
        sorted.forEachIndexed { position, entry ->
            Column(Modifier.padding(bottom = 12.dp), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // Unmatched entries fall back to their 1-based place in the sorted list. With
                // questions [a, b] and entries for b, a, x, the labels are 1, 2, then 3 for x.
                val number = index[entry.questionId] ?: (position + 1)
                Text("$number. ${entry.correctAnswer}", style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                // A null, empty or blank explanation adds no line under the answer.
                entry.explanation?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
