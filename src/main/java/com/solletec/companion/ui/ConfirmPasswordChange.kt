/*
 * Text-change callback that writes each edit of the confirmation field into its shared Compose
 * state.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class ConfirmPasswordChange(private val confirmPassword: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(text: String) {
        confirmPassword.value = text
    }
}
