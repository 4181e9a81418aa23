package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.DeckDownload
import com.solletec.companion.net.Download
import com.solletec.companion.net.ImageLoader
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.Session
import com.solletec.companion.net.SlideDeckSummary
import com.solletec.companion.net.Subject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * App view model. Holds the session, owns navigation between [Screen]s, and
 * exposes small operations the UI calls. Network work is launched in
 * [viewModelScope] and results are pushed into [state].
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val session = Session(application)
    private val api = ApiClient(context = application)
    private val offline = OfflineStore(application)

    private val _state = MutableStateFlow(AppState(
        cachedAtIso = session.cachedAtIso,
        downloads = offline.downloads(),
        deckDownloads = offline.deckDownloads(),
        pending = offline.pending(session.cachedUser?.id ?: -1),
    ))
    val state: StateFlow<AppState> = _state

    // These work from the offline store only, with no network calls.

    fun deleteDeckDownload(download: DeckDownload) {
        offline.deleteDeck(download.deckId)
        // The list is re-read from the store so it matches what remains on disk.
        _state.update {
            it.copy(deckDownloads = offline.deckDownloads())
        }
    }

    fun openDownloadedDeck(download: DeckDownload) {
        val deck = offline.deck(download.deckId) ?: return
        go(Screen.Slides(deck))
    }

    fun takeDownloaded(download: Download) {
        val detail = offline.reviewer(download.reviewerId)
        if (detail == null) {
            // Unreadable: drop it and refresh the list.
            offline.delete(download.reviewerId)
            _state.update {
                it.copy(downloads = offline.downloads(),
                    error = "That download could not be read and has been removed.")
            }
            return
        }
        // Answers from an earlier attempt are cleared so they do not carry into this one.
        _state.update { it.copy(quizAnswers = emptyMap()) }
        go(Screen.Take(detail))
    }

    fun syncPending() {
        // An offline start has no live user yet, so the cached user's id is used; with neither,
        // there is nothing to sync.
        val userId = state.value.user?.id ?: session.cachedUser?.id ?: return
        // The flag is set before the coroutine starts, so a second call made while a sync is
        // running returns here instead of sending the same queue twice.
        if (state.value.syncing) return
        val queue = offline.pending(userId)
        if (queue.isEmpty()) return

        _state.update { it.copy(syncing = true) }
        viewModelScope.launch {
            var sent = 0
            // Attempts are sent one at a time, in queue order, and a failure does not stop the
            // rest. For example, with 3 queued and 1 failing, the notice reads "2 offline attempts
            // submitted".
            queue.forEach { attempt ->
                val body = SubmitBody(
                    attempt.answers.mapValues { it.value.replace('_', ' ').replace('-', ' ') },
                )
                val result = runCatching { api.submit(attempt.reviewerId, body) }
                if (result.isSuccess) {
                    // An attempt leaves the queue only after the server accepts it.
                    offline.remove(attempt.id)
                    sent += 1
                }
                // On failure the attempt stays queued for the next reconnect.
            }
            stopSync(sent)
        }
    }

    private fun stopSync(sent: Int) {
        val userId = state.value.user?.id
        _state.update {
            it.copy(syncing = false, pending = userId?.let { id -> offline.pending(id) } ?: emptyList(),
                queuedNotice = if (sent > 0)
                    "$sent offline attempt${if (sent == 1) "" else "s"} submitted. Your scores are up to date."
                else it.queuedNotice)
        }
        // Refresh the profile so the synced attempt is visible right away.
        if (sent > 0 && isOnline()) {
            viewModelScope.launch {
                // If the refresh fails, the previous attempt rows stay in place.
                runCatching { api.attempts() }.onSuccess { rows ->
                    _state.update { s -> s.copy(attempts = rows) }
                }
            }
        }
    }

    /**
     * Rebases an image url onto the session's base url.
     */
    private fun rebase(url: String): String =
        ImageLoader.rebase(url, session.baseUrl)

    // ----- navigation -----

    fun loadSubjects() = load {
        val subs = api.subjects().map { it.copy(iconUrl = rebase(it.iconUrl)) }
        _state.update { it.copy(subjects = subs) }
    }

    fun openSubject(subject: Subject) {
        // The screen changes first so it shows while lessons load.
        go(Screen.Lessons(subject))
        load {
            val lessons = api.lessons(subject.id).map { it.copy(iconUrl = rebase(it.iconUrl)) }
            _state.update { it.copy(lessons = lessons) }
        }
    }

    fun openLesson(lesson: Lesson) {
        // Show the lesson, then load its reviewers and slide decks.
        go(Screen.LessonContent(lesson))
        load {
            val reviewers = api.reviewers(lesson.id).map { it.copy(iconUrl = rebase(it.iconUrl)) }
            val decks = api.slideDecks(lesson.id).map { it.copy(iconUrl = rebase(it.iconUrl)) }
            // State is updated once, after both calls return, so reviewers and decks appear
            // together.
            _state.update {
                it.copy(lessonReviewers = reviewers, decks = decks)
            }
        }
    }

    fun openSlideDeck(summary: SlideDeckSummary) {
        load {
            val deck = api.slideDeck(summary.id)
            // Navigation waits for the deck, since the screen needs its content.
            go(Screen.Slides(deck))
        }
    }

}
