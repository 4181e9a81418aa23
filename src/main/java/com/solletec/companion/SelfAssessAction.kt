package com.solletec.companion

internal class SelfAssessAction(
    private val viewModel: AppViewModel,
) : (Int, Boolean) -> Unit {
    override fun invoke(index: Int, knew: Boolean) {
        // The index and the knew flag are forwarded unchecked; there is no range validation here.
        viewModel.selfAssess(index, knew)
    }
}
