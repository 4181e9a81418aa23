/*
 * Save action that passes the profile name, with surrounding whitespace trimmed, to the caller's
 * handler, while the state keeps the raw text.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class ProfileNameSave(
    private val onSaveName: (String) -> Unit,
    private val name: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        onSaveName(name.value.trim())
    }
}
