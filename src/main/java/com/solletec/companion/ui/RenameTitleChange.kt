/*
 * Text-change callback that stores each edit of the rename title in its shared Compose state.
 */
package com.solletec.companion.ui

import androidx.compose.runtime.MutableState

internal class RenameTitleChange(private val title: MutableState<String>) : Function1<String, Unit> {
    override fun invoke(text: String) {
        title.value = text
    }
}
