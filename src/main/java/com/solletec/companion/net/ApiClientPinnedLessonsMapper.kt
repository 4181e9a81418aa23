/*
 * Parses with Lesson.from, exactly as ApiClientLessonsMapper does.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientPinnedLessonsMapper : (JSONObject) -> Lesson {
    override fun invoke(json: JSONObject) = Lesson.from(json)
}
