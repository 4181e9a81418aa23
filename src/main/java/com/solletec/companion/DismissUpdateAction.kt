/*
 * Zero-argument callback that forwards to the view model's dismissUpdate method.
 */
package com.solletec.companion

internal class DismissUpdateAction(
    private val viewModel: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissUpdate()
    }
}
