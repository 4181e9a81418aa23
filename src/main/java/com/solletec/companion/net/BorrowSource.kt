/*
 * Builds a BorrowSource from a JSON object, reading its scalar fields directly and turning each
 * entry of the files array into a BorrowFile.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class BorrowSource(
    val id: Int,
    val title: String,
    val subject: String?,
    val gradeLevel: String?,
    val term: String?,
    val borrowedFilesCount: Int,
    val files: List<BorrowFile>,
) {
    companion object {
        /**
         * A missing id or borrowed_files_count becomes 0 and a missing title becomes an empty
         * string, because optInt and optString return defaults instead of throwing.
         */
        fun from(o: JSONObject): BorrowSource = BorrowSource(
            id = o.optInt("id"),
            title = o.optString("title"),
            subject = o.optStringOrNull("subject"),
            gradeLevel = o.optStringOrNull("grade_level"),
            term = o.optStringOrNull("term"),
            borrowedFilesCount = o.optInt("borrowed_files_count"),
            files = o.optJSONArray("files").map { BorrowFile.from(it) },
        )
    }
}
