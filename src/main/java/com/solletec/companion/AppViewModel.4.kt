package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Download
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.ReviewerSummary
import com.solletec.companion.net.SlideDeckSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val api = ApiClient(app)
    private val offline = OfflineStore(app)

    /**
     * The initial state is seeded synchronously from what is already stored on the device.
     */
    internal val _state = MutableStateFlow(
        AppState(
            downloads = offline.downloads(),
            deckDownloads = offline.deckDownloads(),
        )
    )
    private val state: StateFlow<AppState> = _state

    fun downloadReviewer(summary: ReviewerSummary) {
        // The stack is read once, before launching, so navigating away during the download does
        // not change the lesson title or subject stored with it.
        val s = state.value
        val lesson = s.stack.lastOrNull { it is Screen.LessonContent }?.let { (it as Screen.LessonContent).lesson }
        val lessonsScreen = (s.stack.lastOrNull { it is Screen.Lessons }) as? Screen.Lessons
        // Prefer the subject of the open lesson list, else the open lesson's own subject.
        val subjectName = lessonsScreen?.subject?.name ?: lesson?.subjectName
        // The error is cleared and the loading id set before the request starts. The finally block
        // clears the id on success or failure.
        _state.update { it.copy(reviewerLoadingId = summary.id, error = null) }
        viewModelScope.launch {
            try {
                val (detail, raw) = api.reviewerRaw(summary.id)
                offline.save(detail, raw, lesson?.title, subjectName)
                // The list is reloaded from the store rather than appended to, so it always
                // matches what was saved.
                _state.update { it.copy(downloads = offline.downloads()) }
            } catch (e: ApiException) {
                // Server errors keep their own message. Any other failure gets the generic
                // connection text.
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not download that reviewer. Check your connection.") }
            } finally {
                _state.update { it.copy(reviewerLoadingId = null) }
            }
        }
    }

    /** Remove a downloaded reviewer from this device. */
    fun deleteDownload(download: Download) {
        offline.delete(download.reviewerId)
        _state.update { it.copy(downloads = offline.downloads()) }
    }

    /** Download a slide deck for offline viewing. */
    fun downloadSlideDeck(summary: SlideDeckSummary) {
        val s = state.value
        val lesson = s.stack.lastOrNull { it is Screen.LessonContent }?.let { (it as Screen.LessonContent).lesson }
        val lessonsScreen = (s.stack.lastOrNull { it is Screen.Lessons }) as? Screen.Lessons
        // Same subject rule as for reviewers.
        val subjectName = lessonsScreen?.subject?.name ?: lesson?.subjectName
        _state.update { it.copy(downloadingDeckId = summary.id, error = null) }
        viewModelScope.launch {
            try {
                val (deck, raw) = api.slideDeckRaw(summary.id)
                offline.save(deck, raw, lesson?.title, subjectName)
                _state.update { it.copy(deckDownloads = offline.deckDownloads()) }
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not download that slide deck. Check your connection.") }
            } finally {
                _state.update { it.copy(downloadingDeckId = null) }
            }
        }
    }

}
