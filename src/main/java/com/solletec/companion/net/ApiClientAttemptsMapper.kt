/*
 * Adapts Attempt.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientAttemptsMapper : (JSONObject) -> Attempt {
    override fun invoke(json: JSONObject) = Attempt.from(json)
}
