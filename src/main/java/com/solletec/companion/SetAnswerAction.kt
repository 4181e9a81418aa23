package com.solletec.companion

internal class SetAnswerAction(
    private val viewModel: AppViewModel,
) : (Int, String) -> Unit {
    /**
     * The question id is not checked here; the view model receives it as given.
     */
    override fun invoke(questionId: Int, answer: String) {
        viewModel.setAnswer(questionId, answer)
    }
}
