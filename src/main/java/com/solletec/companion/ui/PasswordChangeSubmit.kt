/*
 * Submit action that passes the three password fields, unchanged, to the caller's handler and then
 * empties them.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class PasswordChangeSubmit(
    private val onChangePassword: (String, String, String) -> Unit,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        onChangePassword(currentPassword.value, newPassword.value, confirmPassword.value)
        // The fields are cleared only after the handler call, so the handler receives the typed
        // values.
        currentPassword.value = ""
        newPassword.value = ""
        confirmPassword.value = ""
    }
}
