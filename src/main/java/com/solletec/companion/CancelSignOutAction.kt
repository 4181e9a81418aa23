/*
 * Callback that closes the sign-out confirmation by setting the shared flag back to false.
 */
package com.solletec.companion

import androidx.compose.runtime.MutableState

internal class CancelSignOutAction(
    private val confirmSignOut: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        confirmSignOut.value = false
    }
}
