/*
 * Parses uploaded_files into summaries. A missing array gives an empty list, and non-object
 * entries are dropped.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class MaterialsResponse(
    val uploadedFiles: List<UploadedFileSummary>
) {
    companion object {
        fun from(o: JSONObject) = MaterialsResponse(
            uploadedFiles = o.optJSONArray("uploaded_files").map { UploadedFileSummary.from(it) }
        )
    }
}
