/*
 * Adapts Subject.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientSubjectsMapper : (JSONObject) -> Subject {
    override fun invoke(json: JSONObject) = Subject.from(json)
}
