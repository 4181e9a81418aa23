/*
 * Models the generation quotas and feature flags that the server sends, and builds them from a
 * JSON object in one pass through the factory in the companion object.
 */
package com.solletec.companion.net

import org.json.JSONObject

/**
 * No checks are made between fields, so minimum and maximum counts arrive exactly as the server
 * sent them.
 */
data class GenerationLimits(
    val maxFiles: Int,
    val maxKb: Int,
    val allowedExtensions: List<String>,
    val maxQuestions: Int,
    val minQuestions: Int,
    val maxSlides: Int,
    val minSlides: Int,
    val dailyLimit: Int,
    val dailyUsed: Int,
    val dailyRemaining: Int?,        // null when the server sends daily_remaining as null
    val canAutoGenerate: Boolean,
    val canUseComprehensive: Boolean,
    val hasUnlimitedGenerations: Boolean,
) {
    companion object {
        /**
         * Missing or non-numeric ints become 0 and missing booleans become false, but
         * dailyRemaining is null when its key is missing or JSON null; for example,
         * {"daily_limit":5} gives dailyLimit 5, dailyUsed 0 and dailyRemaining null.
         */
        fun from(o: JSONObject): GenerationLimits {
            return GenerationLimits(
                maxFiles = o.optInt("max_files"),
                maxKb = o.optInt("max_kb"),
                allowedExtensions = o.optJSONArray("allowed_extensions").toStringList(),
                maxQuestions = o.optInt("max_questions"),
                minQuestions = o.optInt("min_questions"),
                maxSlides = o.optInt("max_slides"),
                minSlides = o.optInt("min_slides"),
                dailyLimit = o.optInt("daily_limit"),
                dailyUsed = o.optInt("daily_used"),
                dailyRemaining = if (o.isNull("daily_remaining")) null else o.optInt("daily_remaining"),
                canAutoGenerate = o.optBoolean("can_auto_generate"),
                canUseComprehensive = o.optBoolean("can_use_comprehensive"),
                hasUnlimitedGenerations = o.optBoolean("has_unlimited_generations"),
            )
        }
    }
}
