package com.solletec.companion.net

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the signed-in token, the cached user and related settings in
 * [SharedPreferences].
 */
class Session(context: Context) {

    private val prefs = context.getSharedPreferences("reviewer_session", Context.MODE_PRIVATE)

    /**
     * A null value makes putString drop the key, so the getter reads null again.
     */
    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) = prefs.edit().putString(KEY_TOKEN, value).apply()

    /** Name of the connected school. */
    var schoolName: String?
        get() = prefs.getString(KEY_SCHOOL_NAME, null)
        set(value) = prefs.edit().putString(KEY_SCHOOL_NAME, value).apply()

    /**
     * A blank token counts as signed out, not just a missing one.
     */
    fun isSignedIn(): Boolean = !token.isNullOrBlank()

    /**
     * The fixed server, unless the JVM system property `reviewer.server` names another address
     * (tests and the start command point it at a server on this machine).
     */
    val baseUrl: String
        get() = System.getProperty("reviewer.server")?.takeIf { it.isNotBlank() } ?: SERVER_URL

    /** Latest update version that was dismissed (0 = never). */
    var dismissedUpdateVersion: Int
        get() = prefs.getInt(KEY_DISMISSED_UPDATE, 0)
        set(value) = prefs.edit().putInt(KEY_DISMISSED_UPDATE, value).apply()

    /** Latest update version whose installation was attempted (0 = never). */
    var attemptedUpdateVersion: Int
        get() = prefs.getInt(KEY_ATTEMPTED_UPDATE, 0)
        set(value) = prefs.edit().putInt(KEY_ATTEMPTED_UPDATE, value).apply()

    /**
     * The signed-in user as cached in preferences. Null when no user name is
     * stored; a school id of 0 is read back as null.
     */
    var cachedUser: User?
        get() {
            // The name acts as the presence marker because the setter writes or removes every user
            // key together. A missing student flag reads as true.
            val name = prefs.getString(KEY_USER_NAME, null) ?: return null
            return User(
                id = prefs.getInt(KEY_USER_ID, 0),
                name = name,
                email = prefs.getString(KEY_USER_EMAIL, null) ?: "",
                isAdmin = prefs.getBoolean(KEY_USER_ADMIN, false),
                isStudent = prefs.getBoolean(KEY_USER_STUDENT, true),
                schoolId = prefs.getInt(KEY_USER_SCHOOL, 0).takeIf { it > 0 },
            )
        }
        set(value) {
            // One editor and a single apply make the user keys change together rather than one
            // write each.
            val edit = prefs.edit()
            if (value == null) {
                edit.remove(KEY_USER_ID)
                edit.remove(KEY_USER_NAME)
                edit.remove(KEY_USER_EMAIL)
                edit.remove(KEY_USER_ADMIN)
                edit.remove(KEY_USER_STUDENT)
                edit.remove(KEY_USER_SCHOOL)
            } else {
                edit.putInt(KEY_USER_ID, value.id)
                edit.putString(KEY_USER_NAME, value.name)
                edit.putString(KEY_USER_EMAIL, value.email)
                edit.putBoolean(KEY_USER_ADMIN, value.isAdmin)
                edit.putBoolean(KEY_USER_STUDENT, value.isStudent)
                // 0 stands for no school; the getter turns 0 or any negative value back into null.
                edit.putInt(KEY_USER_SCHOOL, value.schoolId ?: 0)
            }
            edit.apply()
        }

    /**
     * The update-version markers are left in place, so a dismissed or attempted update is
     * remembered across sign-out.
     */
    fun clear() {
        token = null
        cachedUser = null
        schoolName = null
    }

    companion object {
        const val SERVER_URL = "https://reviewer.example"

        private const val KEY_TOKEN = "token"
        private const val KEY_SCHOOL_NAME = "school_name"
        private const val KEY_DISMISSED_UPDATE = "dismissed_update_version"
        private const val KEY_ATTEMPTED_UPDATE = "attempted_update_version"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_ADMIN = "user_admin"
        private const val KEY_USER_STUDENT = "user_student"
        private const val KEY_USER_SCHOOL = "user_school_id"
    }
}
