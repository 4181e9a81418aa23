/*
 * Shows an app-update prompt as a Material 3 alert dialog, built only from the AppUpdate and the
 * state the caller passes in. The caller owns all state: it supplies download progress and whether
 * Android refused the install, and it must react to onInstall and onDismiss by updating those
 * values or hiding the dialog. Whether the dialog can be dismissed depends on whether the update
 * is mandatory, whether the install was refused and whether a download is running. formatSize
 * turns the byte count into the size label.
 */
package com.solletec.companion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import com.solletec.companion.net.AppUpdate

@Composable
fun UpdateDialog(
    update: AppUpdate,
    progress: Float?,       // null = not downloading, 0..1 = determinate, negative = indeterminate
    installRefused: Boolean,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A mandatory update can't be dismissed unless Android already refused
    // to install it; nothing can be dismissed while a download is running.
    val dismissible = !update.mandatory || installRefused
    // Any non-null progress counts as downloading, negative values included, so the indeterminate
    // state also blocks dismissal and disables both buttons.
    val downloading = progress != null

    // The dismiss request and the back-press and outside-tap properties use the same condition, so
    // no dismiss path behaves differently from the others.
    AlertDialog(
        onDismissRequest = { if (dismissible && !downloading) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = dismissible && !downloading,
            dismissOnClickOutside = dismissible && !downloading,
        ),
        title = {
            Text(
                if (update.mandatory) "Update required" else "Update available",
            )
        },
        text = {
            Column {
                Text(
                    "Version ${update.versionName} · ${formatSize(update.sizeBytes)}",
                    style = MaterialTheme.typography.labelLarge,
                )
                if (!update.notes.isNullOrBlank()) {
                    Spacer(Modifier.height(12.dp))
                    Text(update.notes, style = MaterialTheme.typography.bodyMedium)
                }
                // When both apply, the refused-install warning replaces the mandatory notice, so
                // at most one of them is shown.
                if (installRefused) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "This update was already downloaded once and Android did not " +
                            "install it. That normally means this build was signed with a " +
                            "different key than the copy you have — uninstall this app " +
                            "first, then install the new one.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else if (update.mandatory) {
                    Spacer(Modifier.height(12.dp))
                    Text(
                        "This update has to be installed before you can carry on.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (downloading) {
                    Spacer(Modifier.height(16.dp))
                    // The percentage is truncated, not rounded: a progress of 0.437 shows 43%.
                    if (progress >= 0f) {
                        LinearProgressIndicator(
                            progress = { progress },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${(progress * 100).toInt()}%",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    } else {
                        // A negative progress shows a moving bar with no percentage text.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onInstall, enabled = !downloading) {
                // The button stays disabled for the whole download, so onInstall can't start a
                // second download.
                Text(if (downloading) "Downloading..." else "Download and install")
            }
        },
        dismissButton = {
            if (dismissible) {
                // Only dismissible updates get a Later button, and it is disabled while
                // downloading.
                TextButton(onClick = onDismiss, enabled = !downloading) { Text("Later") }
            }
        },
    )
}

/**
 * Divides by 1024 until the value drops below 1024, so 1,572,864 bytes goes to 1536 KB, then 1.5,
 * giving "1.5 MB". Zero or negative sizes give "unknown size", and anything past GB ends in TB.
 */
private fun formatSize(sizeBytes: Long): String {
    if (sizeBytes <= 0) return "unknown size"
    val units = listOf("B", "KB", "MB", "GB")
    var value = sizeBytes.toDouble()
    for (unit in units) {
        if (value < 1024.0) {
            // Plain bytes are shown as a whole number. Larger units use one decimal, formatted in
            // the default locale, so the separator can be a comma.
            return if (unit == "B") "${value.toInt()} B" else "%.1f %s".format(value, unit)
        }
        value /= 1024.0
    }
    return "%.1f TB".format(value)
}
