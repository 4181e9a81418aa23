/*
 * Lifecycle collector that refreshes offline state and then checks for an update each time RESUMED
 * is emitted.
 */
package com.solletec.companion

import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.flow.FlowCollector

internal class ReviewerAppLifecycleCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Lifecycle.State> {
    override suspend fun emit(value: Lifecycle.State) {
        // RESUMED is the highest lifecycle state, so only RESUMED passes this check.
        if (value.isAtLeast(Lifecycle.State.RESUMED)) {
            viewModel.refreshOfflineState()
            viewModel.checkForUpdate()
        }
    }
}
