/*
 * Builds one catalog entry from a JSON object; optional text fields go through optStringOrNull,
 * and missing numeric fields read as 0.
 */
package com.solletec.companion.net

import org.json.JSONObject

/** One reviewer in the catalog. */
data class ReviewerSummary(
    val id: Int,
    val title: String,
    val iconUrl: String?,
    val gradeLevel: String?,
    val questionCount: Int,
    /** Creator name, or null when absent. */
    val createdBy: String? = null,
) {
    companion object {
        /**
         * createdBy is always passed here, so the constructor's null default only applies when a
         * summary is built directly.
         */
        fun from(o: JSONObject): ReviewerSummary = ReviewerSummary(
            id = o.optInt("id"),
            title = o.optString("title"),
            iconUrl = o.optStringOrNull("icon_url"),
            gradeLevel = o.optStringOrNull("grade_level"),
            questionCount = o.optInt("question_count"),
            createdBy = o.optStringOrNull("created_by"),
        )
    }
}
