/*
 * Turns an item-based contentType into an index lookup via items[index]; out-of-range indexes
 * throw.
 */
package com.solletec.companion.ui

internal class LessonContentReviewersContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
