/*
 * Adapts BorrowSource.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientBorrowSourcesMapper : (JSONObject) -> BorrowSource {
    override fun invoke(json: JSONObject) = BorrowSource.from(json)
}
