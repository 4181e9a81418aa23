/*
 * Content-type function that ignores its item and returns null every time.
 */
package com.solletec.companion.ui

internal object LessonContentDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
