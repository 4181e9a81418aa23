package com.solletec.companion.net

import org.json.JSONObject

/**
 * Wraps AnswerKeyEntry.from as a plain function, usable wherever (JSONObject) -> AnswerKeyEntry is
 * expected.
 */
private object ApiClientAnswerKeyMapper : (JSONObject) -> AnswerKeyEntry {
    override fun invoke(it: JSONObject) = AnswerKeyEntry.from(it)
}
