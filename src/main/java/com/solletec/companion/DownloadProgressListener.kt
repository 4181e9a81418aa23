package com.solletec.companion

import kotlinx.coroutines.flow.update

// Download progress callback that publishes the fraction to the state.
internal class DownloadProgressListener(private val model: AppViewModel) : (Float) -> Unit {
    override fun invoke(fraction: Float) {
        // update applies the change atomically, so concurrent writes to other state fields are not
        // lost.
        model._state.update { it.copy(downloadProgress = fraction) }
    }
}
