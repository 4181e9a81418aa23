package com.solletec.companion

internal class SetAnswerAction(
    private val viewModel: AppViewModel,
) : (Int, String) -> Unit {
    /**
     * The index is not bounds-checked here; the view model receives it as given.
     */
    override fun invoke(index: Int, answer: String) {
        viewModel.setAnswer(index, answer)
    }
}
