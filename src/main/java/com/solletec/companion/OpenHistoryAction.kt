/*
 * A no-argument callback that only calls the view model's openHistory.
 */
package com.solletec.companion

internal class OpenHistoryAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openHistory()
    }
}
