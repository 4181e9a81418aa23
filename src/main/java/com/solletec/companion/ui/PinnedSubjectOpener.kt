/*
 * Turns a lesson into a no-argument action that opens its subject, building a minimal Subject from
 * the lesson's subject id and name.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Lesson
import com.solletec.companion.net.Subject

private class PinnedSubjectOpener(
    private val lesson: Lesson,
    private val onOpenSubject: (Subject) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A lesson without a subject id makes the action a no-op.
        lesson.subjectId?.let { subjectId ->
            onOpenSubject(
                Subject(
                    id = subjectId,
                    name = lesson.subjectName ?: "",
                    description = null,
                    icon = null,
                    iconUrl = null,
                ),
            )
        }
    }
}
