package com.solletec.companion

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solletec.companion.net.ApiClient
import com.solletec.companion.net.ApiException
import com.solletec.companion.net.Lesson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    val api = ApiClient(application)
    private val _state = MutableStateFlow(AppState())

    fun openReviewerForm(lesson: Lesson) {
        go(Screen.ReviewerForm(lesson))
        loadAuthoringContext(lesson)
    }

    fun openSlideDeckForm(lesson: Lesson) {
        go(Screen.SlideDeckForm(lesson))
        loadAuthoringContext(lesson)
    }

    // Fetches the lesson's materials and the generation limits the authoring forms show.
    private fun loadAuthoringContext(lesson: Lesson) {
        load {
            val materials = api.materials(lesson.id)
            val generation = api.generationLimits()
            // Runs only after both calls return, so materials and limits are stored together. A
            // failure in either leaves both unchanged.
            _state.update { it.copy(materials = materials, generation = generation) }
        }
    }

    fun createReviewer(
        lesson: Lesson,
        fileIds: List<Int>,
        questionCounts: Map<String, Int>,
        gradeLevel: Int,
        autoGenerate: Boolean,
        comprehensive: Boolean,
    ) {
        // Busy is set and the old error is cleared before the coroutine starts, so the form
        // reflects the request at once.
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                api.createReviewer(lesson.id, fileIds, questionCounts, gradeLevel, autoGenerate, comprehensive)
                // Reached only if the create call returns. On any failure the user stays on the
                // form and sees the error.
                back()
                openLesson(lesson)
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not start that reviewer. Check your connection.") }
            } finally {
                // Clears busy after success and after every caught failure.
                _state.update { it.copy(busy = false) }
            }
        }
    }

    fun createSlideDeck(
        lesson: Lesson,
        fileIds: List<Int>,
        slideCount: Int,
        gradeLevel: Int,
        comprehensive: Boolean,
    ) {
        _state.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                api.createSlideDeck(lesson.id, fileIds, slideCount, gradeLevel, comprehensive)
                back()
                openLesson(lesson)
            } catch (e: ApiException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: Exception) {
                _state.update { it.copy(error = "Could not start those slides. Check your connection.") }
            } finally {
                _state.update { it.copy(busy = false) }
            }
        }
    }
}
