/*
 * Adapts UploadedFileSummary.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientUploadMaterialsMapper : (JSONObject) -> UploadedFileSummary {
    override fun invoke(json: JSONObject) = UploadedFileSummary.from(json)
}
