/*
 * Composable that fills the top bar's action row from the current app state, choosing buttons by
 * screen type and signed-in user. On a Take screen with a user it shows a PDF button, plus an
 * answer-key button for non-students. On a Slides screen it shows a PPTX download button. Both
 * download buttons are disabled while downloadingDocument is true. Any signed-in user also gets
 * history and sign-out buttons.
 */
package com.solletec.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class ReviewerAppTopBarActions(
    private val viewModel: AppViewModel,
    private val state: State<AppState>,
    private val confirmSignOut: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        (state.value.screen as? Screen.Take)?.let { take ->
            state.value.user?.let { user ->
                IconButton(
                    onClick = { viewModel.viewReviewerPdf(take.reviewer.id, take.reviewer.title) },
                    enabled = !state.value.downloadingDocument,
                ) { Icon(Icons.Default.Info, contentDescription = null) }
                // For example, a user whose isStudent is true sees only the PDF button on a Take
                // screen; a Take screen with no user shows neither.
                if (!user.isStudent) {
                    IconButton(
                        onClick = { viewModel.openAnswerKey(take.reviewer.id) },
                    ) { Icon(Icons.Default.Check, contentDescription = "Answer key") }
                }
            }
        }
        (state.value.screen as? Screen.Slides)?.let { slides ->
            IconButton(
                onClick = { viewModel.downloadSlideDeckPptx(slides.deck.id, slides.deck.title) },
                enabled = !state.value.downloadingDocument,
            ) { Icon(Icons.Default.Share, contentDescription = null) }
        }
        // Checked apart from the screen type, so these two buttons follow any screen-specific
        // ones.
        if (state.value.user != null) {
            IconButton(onClick = viewModel::openHistory) {
                Icon(Icons.Default.List, contentDescription = null)
            }
            // This does not sign out directly; it only sets the flag that CancelSignOutAction
            // clears.
            IconButton(onClick = { confirmSignOut.value = true }) {
                Icon(Icons.Default.ExitToApp, contentDescription = null)
            }
        }
    }
}
