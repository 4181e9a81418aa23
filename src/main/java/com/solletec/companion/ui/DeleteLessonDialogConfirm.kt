/*
 * Confirm action: when invoked, it reads typed through deleteLessonDialogTyped and hands that text
 * to onConfirm.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class DeleteLessonDialogConfirm(
    private val onConfirm: (String) -> Unit,
    private val typed: MutableState<String>,
) : () -> Unit {
    override fun invoke() = onConfirm(deleteLessonDialogTyped(typed))
}
