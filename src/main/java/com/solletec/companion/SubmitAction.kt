package com.solletec.companion

internal class SubmitAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        // This needs a Screen.Take screen, and submits the reviewer held by that captured screen.
        viewModel.submit((screen as Screen.Take).reviewer)
    }
}
