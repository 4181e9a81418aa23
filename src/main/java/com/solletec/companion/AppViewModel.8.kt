package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Lesson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(
    app: Application,
    private val api: ApiClient = ApiClient(),
    private val store: SessionStore = SessionStore(app),
) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(AppState(theme = store.theme, color = store.color))
    val state: StateFlow<AppState> = _state

    fun cancelDeleteMaterial() {
        _state.update { it.copy(pendingMaterialDelete = null) }
    }

    fun confirmDeleteMaterial(lesson: Lesson) {
        // Captures the pending item once; with nothing pending the call does nothing and never
        // sets deletingMaterial.
        val pending = _state.value.pendingMaterialDelete ?: return
        _state.update { it.copy(deletingMaterial = true) }
        viewModelScope.launch {
            try {
                api.deleteMaterial(pending, lesson.id)
                val refreshed = api.materials(lesson.id)
                _state.update { it.copy(pendingMaterialDelete = null, deletingMaterial = false, materials = refreshed) }
            } catch (e: ApiException) {
                // pendingMaterialDelete is kept on failure, so the same item can be confirmed
                // again.
                _state.update { it.copy(deletingMaterial = false, materialDeleteError = e.message) }
            }
        }
    }

    fun openBorrowPicker(lesson: Lesson) {
        _state.update {
            it.copy(borrowState = BorrowState(lessonId = lesson.id))
        }
        viewModelScope.launch {
            try {
                val sources = api.borrowSources(lesson.id)
                // Only fills a picker that is still open; a response arriving after dismissal is
                // dropped rather than reopening it.
                _state.update { s ->
                    s.borrowState?.let { bs -> s.copy(borrowState = bs.copy(sources = sources, loading = false)) } ?: s
                }
            } catch (e: ApiException) {
                _state.update { s ->
                    s.borrowState?.let { bs -> s.copy(borrowState = bs.copy(loading = false, error = e.message)) } ?: s
                }
            }
        }
    }

    fun dismissBorrowPicker() {
        _state.update { it.copy(borrowState = null) }
    }

    fun toggleBorrowFile(fileId: Int) {
        _state.update { s ->
            val bs = s.borrowState ?: return@update s
            val selected = if (fileId in bs.selected) bs.selected - fileId else bs.selected + fileId
            s.copy(borrowState = bs.copy(selected = selected))
        }
    }

    fun confirmBorrow(lesson: Lesson) {
        val bs = _state.value.borrowState ?: return
        // An empty selection sends no request and leaves the picker unchanged.
        if (bs.selected.isEmpty()) return
        _state.update { s -> s.copy(borrowState = bs.copy(borrowing = true, error = null)) }
        viewModelScope.launch {
            try {
                // Uses the selection captured before the launch, so toggles made while borrowing
                // are not sent.
                val imported = api.borrowFiles(lesson.id, bs.selected.toList())
                // A failed refresh must not undo a successful import, so the old materials list is
                // kept instead.
                val refreshed = runCatching { api.materials(lesson.id) }.getOrNull()
                _state.update { s ->
                    s.copy(
                        borrowState = null,
                        materials = refreshed ?: s.materials,
                        flash = imported.ifBlank { null },
                    )
                }
            } catch (e: ApiException) {
                // Errors are shown only if the picker is still open.
                _state.update { s ->
                    s.borrowState?.let { bs2 -> s.copy(borrowState = bs2.copy(borrowing = false, error = e.message)) } ?: s
                }
            }
        }
    }

    fun removeBorrowedFile(lesson: Lesson, fileId: Int) = load { api.removeBorrowedFile(lesson.id, fileId); _state.update { it.copy(materials = api.materials(lesson.id)) } }

}
