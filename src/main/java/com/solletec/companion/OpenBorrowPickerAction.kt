/*
 * Opens the borrow picker for the lesson of the LessonContent screen captured at construction.
 */
package com.solletec.companion

internal class OpenBorrowPickerAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : () -> Unit {
    override fun invoke() {
        viewModel.openBorrowPicker(screen.lesson)
    }
}
