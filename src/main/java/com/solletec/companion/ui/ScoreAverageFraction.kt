/*
 * Converts a score's average to a fraction, e.g. 85 becomes 0.85.
 */
package com.solletec.companion.ui

private class ScoreAverageFraction(
    private val score: LessonScore,
) : () -> Float {
    override fun invoke(): Float = score.average / 100f
}
