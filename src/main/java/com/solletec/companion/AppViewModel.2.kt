package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.Session
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val session = Session(application)
    private val api = ApiClient(session)

    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    /**
     * Load the home screen's data off the server: subjects, pinned lessons and attempts. Each
     * part that fails to load keeps what was there before. Without a network, falls back to the
     * offline state.
     */
    fun loadHome() {
        if (!isOnline()) {
            refreshOfflineState()
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true) }
            // Each request is caught on its own, so one failed list leaves the others to load and
            // keeps its previous value.
            runCatching { api.subjects().map { it.copy(iconUrl = rebase(it.iconUrl)) } }
                .onSuccess { list -> _state.update { it.copy(subjects = list) } }
            runCatching { api.pinnedLessons().map { it.copy(iconUrl = rebase(it.iconUrl)) } }
                .onSuccess { list -> _state.update { it.copy(pinnedLessons = list) } }
            runCatching { api.attempts() }
                .onSuccess { list -> _state.update { it.copy(attempts = list) } }
            resolveSchoolName()
            // Always runs, because runCatching keeps any failed request from ending the coroutine,
            // so loading never stays stuck on.
            _state.update { it.copy(loading = false) }
            refreshOfflineState()
        }
    }

    /** Fill in the user's school name, from the session if known there, else from the server. */
    private suspend fun resolveSchoolName() {
        // Returns with nothing changed when there is no user or the user has no school.
        val me = _state.value.user ?: return
        val sid = me.schoolId ?: return
        val cached = session.schoolName
        if (cached != null) { _state.update { it.copy(schoolName = cached) }; return }
        // A failed request or no matching id leaves the name unset and uncached, so the next load
        // asks again.
        runCatching { api.schools() }.getOrNull()?.firstOrNull { it.id == sid }?.let {
            session.schoolName = it.name
            _state.update { s -> s.copy(schoolName = it.name) }
        }
    }

    /**
     * With reset the stack becomes just this screen; every move clears any error.
     */
    private fun go(screen: Screen, reset: Boolean = false) =
        _state.update { it.copy(stack = if (reset) listOf(screen) else it.stack + screen, error = null) }

    /** Pop the top screen, once there's anywhere to pop to. */
    fun back() = _state.update {
        // The bottom screen is never popped, so the stack keeps at least one entry.
        if (it.stack.size > 1) it.copy(stack = it.stack.dropLast(1), error = null) else it
    }

    /** Swap the current screen out for another without growing the stack. */
    private fun replaceTop(screen: Screen) =
        _state.update { it.copy(stack = it.stack.dropLast(1) + screen, error = null) }

    fun dismissError() = _state.update { it.copy(error = null) }

    /** Acknowledge the 'queued offline' notice. */
    fun dismissQueuedNotice() = _state.update { it.copy(queuedNotice = null) }
    fun dismissBorrowNotice() = _state.update { it.copy(lendUrl = null) }

}
