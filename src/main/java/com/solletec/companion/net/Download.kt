package com.solletec.companion.net

/** Metadata of a downloaded reviewer, keyed by [reviewerId]. */
data class Download(
    val reviewerId: Int,
    val title: String,
    val lessonTitle: String?,
    val subjectName: String?,
    val questionCount: Int,
    val savedAt: Long,
)
