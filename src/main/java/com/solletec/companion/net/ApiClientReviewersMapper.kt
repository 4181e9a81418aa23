/*
 * Adapts ReviewerSummary.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientReviewersMapper : (JSONObject) -> ReviewerSummary {
    override fun invoke(json: JSONObject) = ReviewerSummary.from(json)
}
