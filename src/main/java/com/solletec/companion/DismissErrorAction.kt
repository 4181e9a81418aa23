/*
 * Zero-argument callback that forwards to the view model's dismissError method.
 */
package com.solletec.companion

internal class DismissErrorAction(
    private val viewModel: AppViewModel,
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissError()
    }
}
