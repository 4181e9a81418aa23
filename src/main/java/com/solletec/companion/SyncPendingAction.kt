/*
 * Zero-argument callback that forwards to the view model's syncPending method.
 */
package com.solletec.companion

internal class SyncPendingAction(
    private val viewModel: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.syncPending()
    }
}
