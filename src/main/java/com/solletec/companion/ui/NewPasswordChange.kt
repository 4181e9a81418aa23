/*
 * Text-change callback that copies each edit of the new-password field into shared Compose state.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class NewPasswordChange(private val newPassword: MutableState<String>) :
    Function1<String, Unit> {
    override fun invoke(text: String) {
        newPassword.value = text
    }
}
