/*
 * Parses a lighter deck listing entry, which carries a slide count in place of the slides
 * themselves.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class SlideDeckSummary(
    val id: Int,
    val title: String,
    val iconUrl: String?,
    val gradeLevel: String?,
    val slideCount: Int,
    val createdBy: String? = null,
) {
    companion object {
        /**
         * JSON keys are snake_case, such as icon_url and slide_count; a missing slide_count reads
         * as 0.
         */
        fun from(o: JSONObject) = SlideDeckSummary(
            id = o.optInt("id"),
            title = o.optString("title"),
            iconUrl = o.optStringOrNull("icon_url"),
            gradeLevel = o.optStringOrNull("grade_level"),
            slideCount = o.optInt("slide_count"),
            createdBy = o.optStringOrNull("created_by"),
        )
    }
}
