package com.solletec.companion.net

import java.net.URL

// Rebases an icon URL onto the configured base URL when host or port differ,
// keeping any query string. Returns null for blank input or an unparsable URL.
object ImageLoader {
    fun rebase(iconUrl: String?, baseUrl: String?): String? {
        if (iconUrl.isNullOrBlank() || baseUrl.isNullOrBlank()) return null
        return try {
            val u = URL(iconUrl)
            val base = URL(baseUrl.trimEnd('/'))
            if (u.host == base.host && u.port == base.port) iconUrl
            else {
                val query = u.query?.let { "?$it" } ?: ""
                baseUrl.trimEnd('/') + u.path + query
            }
        } catch (e: Throwable) {
            null
        }
    }
}
