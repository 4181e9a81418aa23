/*
 * Adapts Lesson.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientLessonsMapper : (JSONObject) -> Lesson {
    override fun invoke(json: JSONObject) = Lesson.from(json)
}
