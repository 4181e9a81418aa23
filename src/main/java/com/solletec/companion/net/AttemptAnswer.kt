/*
 * Turns one JSON object for a recorded answer into an AttemptAnswer; Attempt.from calls this for
 * each element of its answers array.
 */
package com.solletec.companion.net

import org.json.JSONObject

/**
 * One recorded answer on a past attempt. [isCorrect] is null when is_correct is missing or null.
 */
data class AttemptAnswer(
    val id: Int,
    val questionId: Int,
    val questionText: String?,
    val type: String?,
    val typeLabel: String?,
    val preformatted: Boolean,
    val diagramSvg: String?,
    val choices: List<String>,
    val givenAnswer: String?,
    val correctAnswer: String?,
    val explanation: String?,
    val isCorrect: Boolean?,
    val pointsEarned: Int,
    val maxPoints: Int,
    val selfAssessed: Boolean,
) {
    companion object {
        /**
         * isNull is true both when is_correct is absent and when it holds JSON null, so an answer
         * with no grade stays null instead of being read as false. A missing max_points falls back
         * to 1, while missing ints and booleans elsewhere fall back to 0 and false.
         */
        fun from(o: JSONObject) = AttemptAnswer(
            id = o.optInt("id"),
            questionId = o.optInt("question_id"),
            questionText = o.optStringOrNull("question_text"),
            type = o.optStringOrNull("type"),
            typeLabel = o.optStringOrNull("type_label"),
            preformatted = o.optBoolean("preformatted"),
            diagramSvg = o.optStringOrNull("diagram_svg"),
            choices = o.optJSONArray("choices").toStringList(),
            givenAnswer = o.optStringOrNull("given_answer"),
            correctAnswer = o.optStringOrNull("correct_answer"),
            explanation = o.optStringOrNull("explanation"),
            isCorrect = if (o.isNull("is_correct")) null else o.optBoolean("is_correct"),
            pointsEarned = o.optInt("points_earned"),
            maxPoints = o.optInt("max_points", 1),
            selfAssessed = o.optBoolean("self_assessed"),
        )
    }
}
