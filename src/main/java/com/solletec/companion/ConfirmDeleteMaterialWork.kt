package com.solletec.companion

import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.UploadedFileSummary
import kotlinx.coroutines.flow.update

/** Confirm deletion of a study material or a borrowed reference, then refresh the list. */
internal suspend fun AppViewModel.confirmDeleteMaterialWork(file: UploadedFileSummary, lesson: Lesson) {
    try {
        // Borrowed references are only unlinked from the lesson with removeBorrowedFile; other
        // files are deleted with deleteMaterial.
        if (file.borrowedFrom != null) api.removeBorrowedFile(lesson.id, file.id)
        else api.deleteMaterial(lesson.id, file.id)
        _state.update {
            // The list is fetched again on every retry of the state update.
            val refreshed = api.materials(lesson.id)
            it.copy(materials = refreshed, pendingMaterialDelete = null, deletingMaterial = false)
        }
    } catch (e: ApiException) {
        // A failed delete or refresh keeps pendingMaterialDelete and clears deletingMaterial, so
        // the delete can be tried again.
        _state.update { it.copy(error = e.message, deletingMaterial = false) }
    }
}
