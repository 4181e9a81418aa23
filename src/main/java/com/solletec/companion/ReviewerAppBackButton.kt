/*
 * Composable back button for the top bar that calls the view model's back method when clicked.
 */
package com.solletec.companion

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class ReviewerAppBackButton(
    private val viewModel: AppViewModel,
    private val state: State<AppState>,
) {
    @Composable
    operator fun invoke() {
        // The state is read during composition, so the button appears or disappears as canGoBack
        // changes; when it is false nothing is emitted.
        if (state.value.canGoBack) {
            IconButton(
                onClick = viewModel::back,
            ) {
                Icon(Icons.Default.ArrowBack, contentDescription = null)
            }
        }
    }
}
