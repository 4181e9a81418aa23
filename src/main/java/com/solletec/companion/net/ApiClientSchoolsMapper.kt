/*
 * Adapts School.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientSchoolsMapper : (JSONObject) -> School {
    override fun invoke(json: JSONObject) = School.from(json)
}
