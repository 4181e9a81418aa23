package com.solletec.companion

import com.solletec.companion.net.Lesson

/**
 * The whole Lesson object reaches the view model, so no lookup happens here.
 */
internal class OpenLessonAction(
    private val viewModel: AppViewModel,
) : (Lesson) -> Unit {
    override fun invoke(lesson: Lesson) {
        viewModel.openLesson(lesson)
    }
}
