/*
 * Builds a reviewer and its questions from a JSON object, passing each element of the questions
 * array to Question.from.
 */
package com.solletec.companion.net

import org.json.JSONObject

/** Full reviewer payload, including its questions. */
data class ReviewerDetail(
    val id: Int,
    val title: String,
    val questionCount: Int,
    val questions: List<Question>,
) {
    companion object {
        /**
         * questionCount is read as sent, not counted from the questions list, so the two can
         * differ.
         */
        fun from(o: JSONObject): ReviewerDetail = ReviewerDetail(
            id = o.optInt("id"),
            title = o.optString("title"),
            questionCount = o.optInt("question_count"),
            questions = o.optJSONArray("questions").map { Question.from(it) },
        )
    }
}
