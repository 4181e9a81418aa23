package com.solletec.companion.net

/** Metadata of a saved deck. */
data class DeckDownload(
    val deckId: Int,
    val title: String,
    val lessonTitle: String?,
    val subjectName: String?,
    val slideCount: Int,
    val savedAt: Long,
)
