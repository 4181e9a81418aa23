/*
 * A no-argument callback that only calls the view model's openOffline.
 */
package com.solletec.companion

internal class OpenOfflineAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openOffline()
    }
}
