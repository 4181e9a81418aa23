package com.solletec.companion

internal class SelfAssessAction(
    private val viewModel: AppViewModel,
) : (Int, Boolean) -> Unit {
    override fun invoke(answerId: Int, gotItRight: Boolean) {
        // The answer id and the flag are forwarded unchecked; there is no validation here.
        viewModel.selfAssess(answerId, gotItRight)
    }
}
