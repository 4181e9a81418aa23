package com.solletec.companion.ui

import com.solletec.companion.net.Question

/** A type-grouped block for the review UI. */
internal data class Section(
    val numeral: String,       // I, II, III ...
    val type: String,
    val typeLabel: String,
    val instructions: String,
    val questions: List<Question>,
)
