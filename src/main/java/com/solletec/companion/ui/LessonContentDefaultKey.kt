/*
 * Key function that ignores its item and returns null every time.
 */
package com.solletec.companion.ui

private object LessonContentDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
