package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.ReviewerDetail
import com.solletec.companion.net.ReviewerSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient(application)
    private val offline = OfflineStore(application)
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    // ---- Dashboard / reviewers --------------------------------------------

    fun openHistory() {
        go(Screen.History)
        load {
            _state.update { it.copy(attempts = api.attempts()) }
        }
    }

    // ---- Take test --------------------------------------------------------

    fun openReviewer(summary: ReviewerSummary) {
        val cached = offline.reviewer(summary.id)
        // Offline with a cached copy: open it without contacting the server.
        if (!isOnline() && cached != null) {
            _state.update { it.copy(answers = emptyMap()) }
            go(Screen.Take(cached))
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val detail = api.reviewer(summary.id)
                _state.update { it.copy(answers = emptyMap()) }
                go(Screen.Take(detail))
            } catch (error: Exception) {
                // Fall back to the cached copy when the server can't be used.
                if (cached != null) {
                    _state.update { it.copy(answers = emptyMap()) }
                    go(Screen.Take(cached))
                } else {
                    // A 401 signs out only when no cached copy exists; with one, the cached copy
                    // opens instead.
                    if ((error as? ApiException)?.status == 401) signOutLocally()
                    _state.update { it.copy(error = error.message ?: "Could not open that reviewer.") }
                }
            } finally {
                // Runs on every path, so the loading flag never stays set after a failure.
                _state.update { it.copy(loading = false) }
            }
        }
    }

    fun setAnswer(questionId: Int, answer: String) {
        // A later answer for the same question replaces the earlier one.
        _state.update { it.copy(answers = it.answers + (questionId to answer)) }
    }

    fun submit(reviewer: ReviewerDetail) {
        // Snapshot the answers now, so a queued or retried attempt keeps exactly what was on
        // screen at submit time.
        val answers = state.value.answers
        if (!isOnline()) {
            queueAttempt(reviewer, answers)
            return
        }
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                val attempt = api.submit(reviewer.id, answers)
                // Replace the top screen with the result, and clear the answers so the next test
                // starts empty.
                _state.update { it.copy(stack = it.stack.dropLast(1) + Screen.Result(attempt), answers = emptyMap()) }
            } catch (error: ApiException) {
                // Client errors are shown; server errors keep the attempt for a later retry.
                if (error.status == 401) {
                    signOutLocally()
                    _state.update { it.copy(error = error.message) }
                } else if (error.status in 400..499) {
                    _state.update { it.copy(error = error.message) }
                } else queueAttempt(reviewer, answers)
            } catch (_: Exception) {
                queueAttempt(reviewer, answers)
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
