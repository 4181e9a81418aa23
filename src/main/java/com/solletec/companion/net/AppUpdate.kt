/*
 * Converts an update check reply into an AppUpdate, returning null unless the reply sets available
 * to true.
 */
package com.solletec.companion.net

import org.json.JSONObject

// An available app update. Null when the backend reports no update as available.
data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val notes: String?,
    val sizeBytes: Long,
    val sha256: String,
    val mandatory: Boolean,
    val downloadUrl: String,
) {
    companion object {
        fun from(o: JSONObject): AppUpdate? {
            // optBoolean gives false when available is absent or not a boolean, so such replies
            // also count as no update.
            if (!o.optBoolean("available")) return null
            // Absent numeric or boolean fields become 0 or false; size_bytes uses optLong so sizes
            // beyond Int range fit.
            return AppUpdate(
                versionCode = o.optInt("version_code"),
                versionName = o.optString("version_name"),
                notes = o.optStringOrNull("notes"),
                sizeBytes = o.optLong("size_bytes"),
                sha256 = o.optString("sha256"),
                mandatory = o.optBoolean("mandatory"),
                downloadUrl = o.optString("download_url"),
            )
        }
    }
}
