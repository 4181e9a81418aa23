/*
 * Turns a five-argument reviewer form callback into one view model call, prefixed by the
 * ReviewerForm screen's lesson.
 */
package com.solletec.companion

internal class CreateReviewerAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.ReviewerForm,
) : (List<Int>, Map<String, Int>, Int, Boolean, Boolean) -> Unit {
    override fun invoke(
        fileIds: List<Int>,
        counts: Map<String, Int>,
        gradeLevel: Int,
        autoGenerate: Boolean,
        comprehensive: Boolean,
    ) {
        // autoGenerate and comprehensive are both Boolean, so swapping them would still compile.
        viewModel.createReviewer(
            screen.lesson,
            fileIds,
            counts,
            gradeLevel,
            autoGenerate,
            comprehensive,
        )
    }
}
