/*
 * Wraps one lesson and its open callback as a no-argument action that opens that lesson.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Lesson

private class PinnedLessonOpener(
    private val onOpenLesson: (Lesson) -> Unit,
    private val lesson: Lesson,
) : () -> Unit {
    override fun invoke() = onOpenLesson(lesson)
}
