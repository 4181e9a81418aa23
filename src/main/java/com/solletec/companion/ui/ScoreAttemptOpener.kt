/*
 * Holds a score and callback; invoking it opens that score's best attempt.
 */
package com.solletec.companion.ui

import com.solletec.companion.net.Attempt

private class ScoreAttemptOpener(
    private val onOpenAttempt: (Attempt) -> Unit,
    private val score: LessonScore,
) : () -> Unit {
    override fun invoke() = onOpenAttempt(score.bestAttempt)
}
