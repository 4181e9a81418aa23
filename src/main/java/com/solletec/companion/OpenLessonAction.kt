/*
 * One-argument callback that hands the chosen lesson to the view model's openLesson method.
 */
package com.solletec.companion

import com.solletec.companion.net.Lesson

internal class OpenLessonAction(
    private val viewModel: AppViewModel,
) : Function1<Lesson, Unit> {
    override fun invoke(lesson: Lesson) {
        viewModel.openLesson(lesson)
    }
}
