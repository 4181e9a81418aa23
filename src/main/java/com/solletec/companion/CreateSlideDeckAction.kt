package com.solletec.companion

internal class CreateSlideDeckAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : (List<Int>, Int, Int, Boolean) -> Unit {
    override fun invoke(
        fileIds: List<Int>,
        systemFileId: Int,
        slideCount: Int,
        pbqPriority: Boolean,
    ) {
        // systemFileId and slideCount are both Int, so a swapped order would still compile; keep
        // the positions aligned.
        viewModel.createSlideDeck(
            (screen as Screen.SlideDeckForm).lesson,
            fileIds,
            systemFileId,
            slideCount,
            pbqPriority,
        )
    }
}
