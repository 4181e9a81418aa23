/*
 * Parses a term; a missing is_current flag reads as false, so only explicitly flagged terms count
 * as current.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class Term(val id: Int, val name: String, val isCurrent: Boolean) {
    companion object {
        fun from(o: JSONObject) = Term(
            id = o.optInt("id"),
            name = o.optString("name"),
            isCurrent = o.optBoolean("is_current"),
        )
    }
}
