/*
 * Sorts lessons by id, from largest to smallest.
 */
package com.solletec.companion

import com.solletec.companion.net.Lesson

class LessonIdDescendingComparator : Comparator<Lesson> {
    /**
     * Swapped arguments make ids 7 and 3 compare negative, so 7 sorts first.
     */
    override fun compare(o1: Lesson, o2: Lesson): Int = compareValues(o2.id, o1.id)
}
