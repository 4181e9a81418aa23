/*
 * Confirm action that passes the edited title, with surrounding whitespace trimmed, to the
 * caller's handler.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class RenameConfirmAction(
    private val onConfirm: (String) -> Unit,
    private val title: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        onConfirm(title.value.trim())
    }
}
