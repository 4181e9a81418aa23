/*
 * Maps one slide's JSON object into an immutable value.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class Slide(
    val id: Int,
    val position: Int,
    val title: String,
    val bullets: List<String>,
    val notes: String?,
) {
    companion object {
        /**
         * An absent id or position reads as 0 and an absent title as an empty string, following
         * org.json's opt defaults.
         */
        fun from(o: JSONObject) = Slide(
            id = o.optInt("id"),
            position = o.optInt("position"),
            title = o.optString("title"),
            bullets = o.optJSONArray("bullets").toStringList(),
            notes = o.optStringOrNull("notes"),
        )
    }
}
