/*
 * Text-change handler that passes the shared typed state and each new value to
 * deleteLessonDialogSetTyped.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class DeleteLessonDialogTypedChange(
    private val typed: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        deleteLessonDialogSetTyped(typed, text)
    }
}
