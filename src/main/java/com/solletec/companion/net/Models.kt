/*
 * Null-tolerant org.json helpers that the model factories share for reading optional strings and
 * arrays.
 */
package com.solletec.companion.net

import org.json.JSONArray
import org.json.JSONObject

fun JSONObject.optStringOrNull(key: String): String? {
    if (isNull(key)) return null
    val s = optString(key)
    return if (s.isNotEmpty()) s else null
}

/**
 * Entries that are not objects are skipped, so the result can be shorter than the array.
 */
fun <T> JSONArray?.map(transform: (JSONObject) -> T): List<T> {
    if (this == null) return emptyList()
    val out = ArrayList<JSONObject>()
    for (i in 0 until length()) {
        val item = optJSONObject(i) ?: continue
        out.add(item)
    }
    return out.map(transform)
}

/**
 * Keeps one string per index and converts non-string entries to text.
 */
fun JSONArray?.toStringList(): List<String> {
    if (this == null) return emptyList()
    val out = ArrayList<String>(length())
    for (i in 0 until length()) {
        out.add(optString(i))
    }
    return out
}
