/*
 * Holds one lesson's attempt count, its average and best scores, and the attempt that scored best.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Attempt

internal data class LessonScore(
    val lessonTitle: String,
    val subjectName: String?,
    val attemptsCount: Int,
    val average: Int,
    val best: Int,
    val bestAttempt: Attempt,
)
