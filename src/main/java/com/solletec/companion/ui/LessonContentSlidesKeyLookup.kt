/*
 * Turns an item-based key into an index lookup; out-of-range indexes throw.
 */
package com.solletec.companion.ui

private class LessonContentSlidesKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
