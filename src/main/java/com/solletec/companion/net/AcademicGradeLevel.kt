/*
 * Builds a grade level from a JSON object; a missing or non-numeric id becomes 0.
 */
package com.solletec.companion.net

import org.json.JSONObject

data class AcademicGradeLevel(val id: Int, val name: String) {
    companion object {
        fun from(o: JSONObject) = AcademicGradeLevel(
            id = o.optInt("id"),
            name = o.optString("name"),
        )
    }
}
