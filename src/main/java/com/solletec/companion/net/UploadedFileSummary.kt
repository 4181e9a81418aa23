package com.solletec.companion.net

import org.json.JSONObject

/** A lesson's material: its own upload, or a file borrowed from another lesson. */
data class UploadedFileSummary(
    val id: Int,
    val title: String,
    val sizeBytes: Long,
    val borrowedFrom: BorrowedFrom?,
) {
    companion object {
        fun from(o: JSONObject) = UploadedFileSummary(
            id = o.optInt("id"),
            title = o.optString("title"),
            sizeBytes = o.optLong("size_bytes"),
            borrowedFrom = o.optJSONObject("borrowed_from")?.let(BorrowedFrom::from),
        )
    }
}
