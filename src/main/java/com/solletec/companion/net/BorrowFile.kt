/*
 * Maps one JSON object that describes a borrowable file into a BorrowFile.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class BorrowFile(
    val id: Int,
    val title: String,
    val mimeType: String?,
    val sizeBytes: Long,
    val alreadyBorrowed: Boolean,
) {
    companion object {
        /**
         * Unlike mime_type, a missing title gives optString's non-null default, and a missing
         * size_bytes reads as 0.
         */
        fun from(o: JSONObject) = BorrowFile(
            id = o.optInt("id"),
            title = o.optString("title"),
            mimeType = o.optStringOrNull("mime_type"),
            sizeBytes = o.optLong("size_bytes"),
            alreadyBorrowed = o.optBoolean("already_borrowed"),
        )
    }
}
