package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Attempt
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.ReviewerDetail
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the class AppViewModel. It holds the code that
// queues and opens attempts, self-assesses answers, and drives the answer-key flow.
// Members used here that are declared in other parts of the class:
//   fun go(screen: Screen, replace: Boolean = false)
//   private fun load(block: suspend () -> Unit)

/**
 * Orchestrates navigation and data loading.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient(application)
    private val offline = OfflineStore(application)

    private val _state = MutableStateFlow(AppState())
    val state = _state.asStateFlow()

    /** Saves the answers on this device and leaves the exam screen. */
    private fun queueAttempt(reviewer: ReviewerDetail, answers: Map<Int, String>) {
        val uid = state.value.user?.id
        // Without a user id nothing is queued and the exam screen stays open.
        if (uid == null) {
            _state.update { it.copy(error = "Sign in again to save this attempt.", busy = false) }
            return
        }
        offline.queue(reviewer.id, reviewer.title, answers, uid)
        // pending is read after queue, so the count includes this attempt.
        _state.update {
            it.copy(
                stack = it.stack.dropLast(1),
                drafts = emptyMap(),
                busy = false,
                offlinePending = offline.pending(uid),
                offlineSaved = "Saved on this device. Your answers will be sent and marked as soon as you are back online.",
            )
        }
    }

    fun openAttempt(attempt: Attempt) {
        load {
            go(Screen.Result(api.attempt(attempt.id)))
        }
    }

    fun selfAssess(answerId: Int, gotItRight: Boolean) {
        load {
            val attempt = api.selfAssess(answerId, gotItRight)
            // Swaps the top screen for the updated result rather than pushing a second one.
            _state.update { it.copy(stack = it.stack.dropLast(1) + Screen.Result(attempt)) }
        }
    }

    fun openAnswerKey(reviewerId: Int) {
        // Replaces any earlier dialog state, so a leftover code or error from another reviewer is
        // dropped.
        _state.update { it.copy(answerKeyState = AnswerKeyState(reviewerId, loading = true)) }
        viewModelScope.launch {
            try {
                val answers = api.answerKey(reviewerId)
                // The ?.copy leaves state null if the dialog was dismissed before the answers
                // arrived.
                _state.update { s ->
                    s.copy(answerKeyState = s.answerKeyState?.copy(
                        step = AnswerKeyStep.Content,
                        loading = false,
                        answers = answers,
                    ))
                }
            } catch (e: ApiException) {
                // The key could not be fetched directly; go through the code step instead.
                sendAnswerKeyCode()
            }
        }
    }

    fun dismissAnswerKey() {
        _state.update { it.copy(answerKeyState = null) }
    }

    fun sendAnswerKeyCode() {
        // Does nothing when no answer-key dialog is open, so the fallback in openAnswerKey stops
        // if the user dismissed it first.
        val current = _state.value.answerKeyState ?: return
        // Builds from the captured snapshot, clearing any earlier error before the retry.
        _state.update { it.copy(answerKeyState = current.copy(error = null, loading = true)) }
        viewModelScope.launch {
            try {
                val email = api.sendAnswerKeyCode(current.reviewerId)
                // Uses s.answerKeyState rather than current, so a dialog dismissed while the
                // request runs stays closed instead of coming back.
                _state.update { s ->
                    s.copy(answerKeyState = s.answerKeyState?.copy(
                        step = AnswerKeyStep.EnterCode,
                        email = email,
                        loading = false,
                    ))
                }
            } catch (e: ApiException) {
                _state.update { s ->
                    s.copy(answerKeyState = s.answerKeyState?.copy(
                        error = e.message,
                        loading = false,
                    ))
                }
            }
        }
    }

    fun updateAnswerKeyCode(code: String) {
        // Typing clears the last error; this does nothing while no dialog is open.
        _state.update { s -> s.copy(answerKeyState = s.answerKeyState?.copy(code = code, error = null)) }
    }

}
