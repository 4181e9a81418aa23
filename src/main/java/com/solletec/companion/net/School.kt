package com.solletec.companion.net

import org.json.JSONObject

data class School(val id: Int, val name: String) {
    companion object {
        fun from(o: JSONObject) = School(id = o.optInt("id"), name = o.optString("name"))
    }
}
