/*
 * Composable top-bar title that shows titleFor of the current app state on one line, cut with an
 * ellipsis when too long.
 */
package com.solletec.companion

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.style.TextOverflow

internal class ReviewerAppTitle(
    private val state: State<AppState>,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = titleFor(state.value),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
