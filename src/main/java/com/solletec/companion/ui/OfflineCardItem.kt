/*
 * Draws a full-width tinted card for a lazy list that reports how many attempts are queued and
 * offers a Send button. The state values are fixed at construction, so changed state needs a new
 * instance. syncing is checked before online for both the message and the button.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solletec.companion.net.PendingAttempt

/**
 * Only the size of pending is read here, never its contents. onSyncNow goes straight to the
 * button.
 */
internal class OfflineCardItem(
    private val syncing: Boolean,
    private val online: Boolean,
    private val pending: List<PendingAttempt>,
    private val onSyncNow: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            colors =
                CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                ),
        ) {
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // syncing wins: if it is true, the text is the sending message whatever online or
                // the count is. Example: online with two pending gives "2 attempts ready to
                // send.", with one gives "1 attempt ready to send.", and with zero gives "0
                // attempts ready to send.".
                val message =
                    when {
                        syncing -> "Sending your answers..."
                        online -> "${pending.size} attempt${if (pending.size == 1) "" else "s"} ready to send."
                        else -> "${pending.size} attempt${if (pending.size == 1) "" else "s"} waiting for a connection."
                    }
                // weight(1f) gives the text the spare width, so the button keeps its size at the
                // row's end.
                Text(
                    text = message,
                    modifier =
                        Modifier
                            .weight(1f)
                            .padding(vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The button appears only when online and not syncing, the same case as the "ready
                // to send" message.
                if (online && !syncing) {
                    TextButton(
                        onClick = onSyncNow,
                        content = { Text("Send") },
                    )
                }
            }
        }
    }
}
