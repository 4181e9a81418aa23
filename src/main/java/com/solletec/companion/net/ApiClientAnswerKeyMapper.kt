/*
 * Adapts AnswerKeyEntry.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientAnswerKeyMapper : (JSONObject) -> AnswerKeyEntry {
    override fun invoke(json: JSONObject) = AnswerKeyEntry.from(json)
}
