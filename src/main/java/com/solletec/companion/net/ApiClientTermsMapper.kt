/*
 * Adapts Term.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientTermsMapper : (JSONObject) -> Term {
    override fun invoke(json: JSONObject) = Term.from(json)
}
