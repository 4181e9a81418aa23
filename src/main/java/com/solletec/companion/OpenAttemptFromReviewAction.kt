/*
 * Forwards a chosen attempt to openAttempt, the same call OpenAttemptAction makes.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt

internal class OpenAttemptFromReviewAction(
    private val viewModel: AppViewModel,
) : (Attempt) -> Unit {
    override fun invoke(attempt: Attempt) {
        viewModel.openAttempt(attempt)
    }
}
