package com.solletec.companion

internal class OpenBorrowPickerAction(
    private val viewModel: AppViewModel,
    private val screen: Screen,
) : () -> Unit {
    override fun invoke() {
        // The cast requires Screen.LessonContent; any other captured screen throws
        // ClassCastException.
        viewModel.openBorrowPicker((screen as Screen.LessonContent).lesson)
    }
}
