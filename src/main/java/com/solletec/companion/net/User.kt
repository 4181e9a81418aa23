package com.solletec.companion.net

import org.json.JSONObject

/** The signed-in account as the server describes it. */
data class User(
    val id: Int,
    val name: String,
    val email: String,
    val isAdmin: Boolean,
    val isStudent: Boolean,
    val schoolId: Int?,
    val avatarUrl: String? = null,
) {
    val firstName: String get() = name.trim().substringBefore(' ')

    /** Up to two letters: the first letters of the first two words of the name. */
    val initials: String
        get() = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }

    /** Teachers and admins may author lessons, materials, reviewers and slides. */
    val canAuthor: Boolean get() = !isStudent || isAdmin

    companion object {
        fun from(o: JSONObject) = User(
            id = o.optInt("id"),
            name = o.optString("name"),
            email = o.optString("email"),
            isAdmin = o.optBoolean("is_admin"),
            isStudent = o.optBoolean("is_student"),
            schoolId = o.optInt("school_id").takeIf { it > 0 },
            avatarUrl = o.optStringOrNull("avatar_url"),
        )
    }
}
