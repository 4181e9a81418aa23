/*
 * Adapts SlideDeckSummary.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientSlideDecksMapper : (JSONObject) -> SlideDeckSummary {
    override fun invoke(json: JSONObject) = SlideDeckSummary.from(json)
}
