package com.solletec.companion

import com.solletec.companion.net.ApiException
import kotlinx.coroutines.flow.update

/** Run a block, reporting API errors and clearing the loading flag when done. */
internal suspend fun AppViewModel.loadWork(block: suspend () -> Unit) {
    try {
        block()
    } catch (e: ApiException) {
        // On a 401 the user is signed out locally before the error is shown.
        if (e.status == 401) signOutLocally()
        _state.update { it.copy(error = e.message) }
    } finally {
        // loading is cleared on success, on an API error, and when any other exception
        // propagates.
        _state.update { it.copy(loading = false) }
    }
}
