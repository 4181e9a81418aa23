/*
 * Returns a pending attempt's id, widened to Any.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.PendingAttempt

internal object PendingAttemptIdSelector : (PendingAttempt) -> Any {
    override fun invoke(attempt: PendingAttempt): Any = attempt.id
}
