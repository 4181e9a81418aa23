package com.solletec.companion.net

import org.json.JSONObject

/**
 * One question inside a reviewer. [autoGradable] says whether the question
 * can be scored automatically.
 */
data class Question(
    val id: Int,
    val position: Int,
    val type: String,
    val typeLabel: String,
    val instructions: String,
    val autoGradable: Boolean,
    /** True when the question text's formatting should be kept as typed. */
    val preformatted: Boolean,
    val questionText: String,
    val choices: List<String>,
    /** Inline SVG markup for a diagram, or null. */
    val diagramSvg: String?,
    val maxPoints: Int,
) {
    companion object {
        /**
         * Missing fields fall back to org.json defaults: 0 for numbers, an empty string for text
         * and false for flags. A missing max_points counts as 1, not 0.
         */
        fun from(o: JSONObject): Question = Question(
            id = o.optInt("id"),
            position = o.optInt("position"),
            type = o.optString("type"),
            typeLabel = o.optString("type_label"),
            instructions = o.optString("instructions"),
            autoGradable = o.optBoolean("auto_gradable"),
            preformatted = o.optBoolean("preformatted"),
            questionText = o.optString("question_text"),
            choices = o.optJSONArray("choices").toStringList(),
            diagramSvg = o.optStringOrNull("diagram_svg"),
            maxPoints = o.optInt("max_points", 1),
        )
    }
}
