package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.FileOpener
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val api = ApiClient(TokenStore(application))
    private val _state = MutableStateFlow(AppState(serverUrl = TokenStore(application).serverUrl()))
    val state: StateFlow<AppState> = _state.asStateFlow()

    fun verifyAnswerKeyCode() {
        val akState = _state.value.answerKeyState ?: return
        _state.update { it.copy(answerKeyState = akState.copy(isWorking = true, error = null)) }

        viewModelScope.launch {
            try {
                // This sends the reviewer and code as they were when the call began, so edits made
                // afterwards are not used.
                val valid = api.verifyAnswerKeyCode(akState.reviewerId, akState.code)
                if (!valid) {
                    _state.update {
                        // Re-read the state inside update, because the answer-key state may have
                        // been cleared while the request ran. If it was, the state is left
                        // unchanged, and later edits are kept rather than overwritten with the
                        // captured copy.
                        val current = it.answerKeyState ?: return@update it
                        it.copy(answerKeyState = current.copy(isWorking = false, error = "That code is not right."))
                    }
                    // A wrong code stops here, so the answer key is never fetched and the step
                    // does not change.
                    return@launch
                }
                val rows = api.answerKey(akState.reviewerId)
                _state.update {
                    val current = it.answerKeyState ?: return@update it
                    it.copy(answerKeyState = current.copy(
                        isWorking = false,
                        step = AnswerKeyStep.Content,
                        rows = rows,
                    ))
                }
            } catch (exc: ApiException) {
                _state.update {
                    val current = it.answerKeyState ?: return@update it
                    it.copy(answerKeyState = current.copy(isWorking = false, error = exc.message))
                }
            }
        }
    }

    fun viewReviewerPdf(reviewerId: Int, title: String) {
        _state.update { it.copy(pdfBusy = true, status = null) }
        viewModelScope.launch {
            try {
                val bytes = api.reviewerPdf(reviewerId)
                val file = FileOpener.save(getApplication(), slug(title) + "-reviewer.pdf", bytes)
                FileOpener.open(getApplication(), file, "application/pdf")
            } catch (exc: ApiException) {
                _state.update { it.copy(status = exc.message) }
            } finally {
                // Clears the busy flag after success or an ApiException.
                _state.update { it.copy(pdfBusy = false) }
            }
        }
    }

    fun downloadSlideDeckPptx(deckId: Int, title: String) {
        // The slide download shares the pdfBusy flag with the reviewer PDF.
        _state.update { it.copy(pdfBusy = true, status = null) }
        viewModelScope.launch {
            try {
                val bytes = api.slideDeckPptx(deckId)
                val file = FileOpener.save(getApplication(), slug(title) + "-slides.pptx", bytes)
                FileOpener.open(
                    getApplication(),
                    file,
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                )
            } catch (exc: ApiException) {
                _state.update { it.copy(status = exc.message) }
            } finally {
                _state.update { it.copy(pdfBusy = false) }
            }
        }
    }

    /**
     * For example, "Unit 3: Cells!" becomes "unit-3-cells". A title with no ASCII letters or
     * digits becomes "download".
     */
    private fun slug(title: String): String =
        title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifBlank { "download" }
}
