/*
 * A no-argument callback that only calls the view model's openProfile.
 */
package com.solletec.companion

internal class OpenProfileAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openProfile()
    }
}
