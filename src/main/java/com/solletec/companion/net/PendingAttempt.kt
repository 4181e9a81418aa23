package com.solletec.companion.net

/** A finished-but-unsynced attempt, identified by its file name. */
data class PendingAttempt(
    val id: String,
    val reviewerId: Int,
    val reviewerTitle: String,
    val answers: Map<Int, String>,
    val takenAt: Long,
    val userId: Int,
)
