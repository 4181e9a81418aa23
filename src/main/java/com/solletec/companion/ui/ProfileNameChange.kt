/*
 * Text-change callback that writes each edit of the profile name into its shared Compose state.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class ProfileNameChange(private val name: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
        name.value = text
    }
}
