package com.solletec.companion

internal class CreateSlideDeckAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.SlideDeckForm,
) : (List<Int>, Int, Int, Boolean) -> Unit {
    override fun invoke(
        fileIds: List<Int>,
        slideCount: Int,
        gradeLevel: Int,
        comprehensive: Boolean,
    ) {
        // slideCount and gradeLevel are both Int, so a swapped order would still compile; keep
        // the positions aligned.
        viewModel.createSlideDeck(
            screen.lesson,
            fileIds,
            slideCount,
            gradeLevel,
            comprehensive,
        )
    }
}
