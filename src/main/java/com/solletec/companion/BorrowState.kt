/*
 * Immutable borrow-sheet state for one lesson: sources, selections, progress flags and error text.
 */
package com.solletec.companion

import com.solletec.companion.net.BorrowSource

/** UI state for the borrow sheet. */
data class BorrowState(
    val lessonId: Int,
    val sources: List<BorrowSource> = emptyList(),
    val selected: Set<Int> = emptySet(),
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val error: String? = null,
) {
    /**
     * Computed on each read, so it is left out of equals and copy.
     */
    val canSubmit get() = selected.isNotEmpty() && !submitting
}
