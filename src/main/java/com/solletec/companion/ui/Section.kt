package com.solletec.companion.ui

import com.solletec.companion.net.Question

/** A type-grouped block for the review UI. */
private data class Section(
    val numeral: String,       // I, II, III ...
    val type: String,
    val label: String,
    val instructions: String,
    val questions: List<Question>,
)
