/*
 * Text-change callback that stores every edit of the current-password field in its shared Compose
 * state.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class CurrentPasswordChange(private val currentPassword: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(text: String) {
        currentPassword.value = text
    }
}
