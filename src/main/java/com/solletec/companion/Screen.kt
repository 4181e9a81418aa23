/*
 * Closed set of navigation destinations: data objects are argument-free screens, while data
 * classes carry the record the screen opens with. Being sealed, a when over Screen can be
 * exhaustive without an else branch.
 */
package com.solletec.companion

import com.solletec.companion.net.Attempt
import com.solletec.companion.net.Lesson
import com.solletec.companion.net.ReviewerDetail
import com.solletec.companion.net.SlideDeck
import com.solletec.companion.net.Subject

sealed interface Screen {
    data object Login : Screen
    data object Home : Screen
    data object Profile : Screen
    /**
     * Data classes compare by value, so two Take screens with equal reviewers are equal.
     */
    data class Take(val reviewer: ReviewerDetail) : Screen
    data class Result(val attempt: Attempt) : Screen
    data object History : Screen

    data object Offline : Screen
    data object Pinned : Screen

    data class Lessons(val subject: Subject) : Screen
    data class Materials(val lesson: Lesson) : Screen
    data class Slides(val deck: SlideDeck) : Screen
    data class LessonContent(val lesson: Lesson) : Screen

    data class ReviewerForm(val lesson: Lesson) : Screen
    data class SlideDeckForm(val lesson: Lesson) : Screen

    data class LessonForm(val subject: Subject) : Screen
}
