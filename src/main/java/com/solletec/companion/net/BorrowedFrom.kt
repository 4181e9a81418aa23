package com.solletec.companion.net

import org.json.JSONObject

/** The lesson something was borrowed from: its id and title. */
data class BorrowedFrom(val lessonId: Int, val lessonTitle: String) {
    companion object {
        /**
         * Reads the JSON keys "id" and "title"; a missing id becomes 0.
         */
        fun from(o: JSONObject): BorrowedFrom = BorrowedFrom(
            lessonId = o.optInt("id"),
            lessonTitle = o.optString("title"),
        )
    }
}
