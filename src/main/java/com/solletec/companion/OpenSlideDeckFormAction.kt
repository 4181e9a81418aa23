/*
 * Opens the slide deck form with the captured LessonContent screen's lesson object itself.
 */
package com.solletec.companion

internal class OpenSlideDeckFormAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSlideDeckForm(screen.lesson)
    }
}
