/*
 * Hands a selected attempt object to the view model's openAttempt without inspecting it.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt

internal class OpenAttemptAction(
    private val viewModel: AppViewModel,
) : (Attempt) -> Unit {
    override fun invoke(attempt: Attempt) {
        viewModel.openAttempt(attempt)
    }
}
