/*
 * A no-argument callback that only calls the view model's openPinned.
 */
package com.solletec.companion

internal class OpenPinnedAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openPinned()
    }
}
