/*
 * Adapts AcademicGradeLevel.from into a function value from a JSON object.
 */
package com.solletec.companion.net

import org.json.JSONObject

private object ApiClientAcademicGradeLevelsMapper : (JSONObject) -> AcademicGradeLevel {
    override fun invoke(json: JSONObject) = AcademicGradeLevel.from(json)
}
