/*
 * Parses a subject from JSON and offers a display glyph that is never null or blank.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class Subject(
    val id: Int,
    val name: String,
    val description: String?,
    val icon: String?,
    val iconUrl: String?,
) {
    /** Generic fallback glyph used when [icon] is null or blank. */
    val displayIcon: String get() = icon?.takeIf { it.isNotBlank() } ?: "📚"

    companion object {
        /**
         * Keeps both icon and icon_url; an absent name becomes an empty string rather than null.
         */
        fun from(o: JSONObject) = Subject(
            id = o.optInt("id"),
            name = o.optString("name"),
            description = o.optStringOrNull("description"),
            icon = o.optStringOrNull("icon"),
            iconUrl = o.optStringOrNull("icon_url"),
        )
    }
}
