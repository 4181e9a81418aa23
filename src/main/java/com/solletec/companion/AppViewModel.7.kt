package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.UploadedFileSummary
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// This file shows one part of the AppViewModel class: the lesson pin and delete
// actions and the loading and uploading of lesson materials. Members it uses
// but does not show are declared elsewhere in the class:
//   fun go(screen: Screen, z: Boolean = false)
//   fun back()
//   private fun replaceTop(screen: Screen)
//   private fun load(block: suspend () -> Unit)
//   private fun rebase(url: String): String
//   fun openSubject(subject: Subject)
class AppViewModel(app: Application) : AndroidViewModel(app) {
    private val api = ApiClient(app) {
        // Skips the update when already booting, so no redundant state is emitted.
        _state.update { st -> if (st.booting) st else st.copy(booting = true) }
    }
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    fun toggleLessonPin(lesson: Lesson) = load {
        // The icon URL comes from the passed lesson, rebased, rather than from the server's
        // response.
        val pinned = api.toggleLessonPin(lesson.id, !lesson.isPinned)
            .copy(iconUrl = rebase(lesson.iconUrl))
        replaceTop(Screen.LessonContent(pinned))
        _state.update { st ->
            st.copy(
                lessons = st.lessons.map { if (it.id == pinned.id) pinned else it },
                pinnedLessons = when {
                    // Adds only when absent, then keeps pinned lessons ordered by id, newest
                    // first; an already listed pinned lesson is replaced in place by the else
                    // branch.
                    pinned.isPinned && st.pinnedLessons.none { it.id == pinned.id } ->
                        (st.pinnedLessons + pinned).sortedByDescending { it.id }
                    !pinned.isPinned -> st.pinnedLessons.filterNot { it.id == pinned.id }
                    else -> st.pinnedLessons.map { if (it.id == pinned.id) pinned else it }
                },
            )
        }
    }
    fun deleteLesson(lesson: Lesson) {
        // Lessons that were used wait for a confirmation; unused ones are deleted at once with a
        // null confirmation.
        if (lesson.wasUsed) _state.update { it.copy(lessonDeleteTarget = lesson) }
        else confirmDeleteLesson(lesson, null)
    }
    fun cancelDeleteConfirmation() {
        _state.update { it.copy(lessonDeleteTarget = null) }
    }
    fun confirmDeleteLesson(lesson: Lesson, confirmation: String?) = load {
        api.deleteLesson(lesson.id, confirmation)
        _state.update { it.copy(lessonDeleteTarget = null) }
        back()
        // Reads the stack after back() has popped, then reopens the nearest lessons screen's
        // subject.
        state.value.stack.lastOrNull { it is Screen.Lessons }?.let { openSubject((it as Screen.Lessons).subject) }
    }
    fun loadMaterials(lesson: Lesson) = load { _state.update { it.copy(materials = api.materials(lesson.id)) } }
    fun uploadMaterials(lesson: Lesson, files: List<Pair<String, ByteArray>>) = load {
        api.uploadMaterials(lesson.id, files)
        // Refetches the list instead of merging the upload locally.
        _state.update { it.copy(materials = api.materials(lesson.id)) }
    }

    fun openMaterials(lesson: Lesson) { go(Screen.Materials(lesson)); loadMaterials(lesson) }
    fun requestDeleteMaterial(file: UploadedFileSummary) { _state.update { it.copy(materialDeleteTarget = file) } }

}
