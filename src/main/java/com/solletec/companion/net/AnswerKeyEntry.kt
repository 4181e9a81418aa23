/*
 * Parses an answer key entry from snake_case JSON fields; question_id becomes 0 when absent, and
 * explanation is the only field typed as nullable.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class AnswerKeyEntry(val questionId: Int, val correctAnswer: String, val explanation: String?) {
    companion object {
        fun from(o: JSONObject) = AnswerKeyEntry(
            questionId = o.optInt("question_id"),
            correctAnswer = o.optString("correct_answer"),
            explanation = o.optStringOrNull("explanation"),
        )
    }
}
