/*
 * Maps one lesson JSON object from the API into an immutable Lesson value. The factory flattens
 * the nested term, grade_level and subject objects into top-level id and name fields, and uses
 * optStringOrNull so that blank text becomes null.
 */
package com.solletec.companion.net

import org.json.JSONObject

/**
 * Ids, flags and attemptCount are never null here: when their keys are missing, the factory sets
 * them to zero or false.
 */
data class Lesson(
    val id: Int,
    val title: String,
    val notes: String?,
    val icon: String?,
    val iconUrl: String?,
    val termId: Int?,
    val termName: String?,
    val gradeLevelId: Int?,
    val gradeLevelName: String?,
    val isPinned: Boolean,
    val isPrivate: Boolean,
    val canEdit: Boolean,
    /** Id of the owning user. */
    val userId: Int,
    val createdBy: String? = null,
    /** From API `was_used`. */
    val wasUsed: Boolean,
    /** From API `attempt_count`. */
    val attemptCount: Int,
    /** Nested `subject.name` when the API embeds it. */
    val subjectName: String? = null,
    val subjectId: Int? = null,
    /** Counts from the JSON when present. */
    val fileCount: Int? = null,
    val reviewerCount: Int? = null,
    val slideDeckCount: Int? = null,
    val updatedAt: String? = null,
) {
    companion object {
        /**
         * Missing keys do not throw, because every read uses opt or isNull accessors. For example,
         * a payload without "id" gives id 0.
         */
        fun from(o: JSONObject): Lesson {
            // Each nested object may be absent, which leaves its id and name null. A present id of
            // 0 or below also becomes null, so {"term":{"id":0}} gives termId null.
            val termObj = o.optJSONObject("term")
            val gradeObj = o.optJSONObject("grade_level")
            val subjectObj = o.optJSONObject("subject")
            // A count stays null only when its key is missing or JSON null, so an absent count
            // stays distinct from an explicit 0.
            return Lesson(
                id = o.optInt("id"),
                title = o.optString("title"),
                notes = o.optStringOrNull("notes"),
                icon = o.optStringOrNull("icon"),
                iconUrl = o.optStringOrNull("icon_url"),
                termId = termObj?.optInt("id")?.takeIf { it > 0 },
                termName = termObj?.optStringOrNull("name"),
                gradeLevelId = gradeObj?.optInt("id")?.takeIf { it > 0 },
                gradeLevelName = gradeObj?.optStringOrNull("name"),
                isPinned = o.optBoolean("is_pinned"),
                isPrivate = o.optBoolean("is_private"),
                canEdit = o.optBoolean("can_edit"),
                userId = o.optInt("user_id"),
                createdBy = o.optStringOrNull("created_by"),
                wasUsed = o.optBoolean("was_used"),
                attemptCount = o.optInt("attempt_count"),
                subjectName = subjectObj?.optStringOrNull("name"),
                subjectId = subjectObj?.optInt("id")?.takeIf { it > 0 },
                fileCount = if (o.isNull("file_count")) null else o.optInt("file_count"),
                reviewerCount = if (o.isNull("reviewer_count")) null else o.optInt("reviewer_count"),
                slideDeckCount = if (o.isNull("slide_deck_count")) null else o.optInt("slide_deck_count"),
                updatedAt = o.optStringOrNull("updated_at"),
            )
        }
    }
}
