package com.solletec.companion

internal class SubmitAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.Take,
) : () -> Unit {
    override fun invoke() {
        // This submits the reviewer held by the captured Take screen.
        viewModel.submit(screen.reviewer)
    }
}
