/*
 * A no-argument action that does nothing when called.
 */
package com.solletec.companion.ui

internal class OfflineNoOpAction : Function0<Unit> {
    override fun invoke() {}
}
