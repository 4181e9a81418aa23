/*
 * Robolectric tests for taking reviewers online and offline, queued attempts, downloads, slide
 * decks and document files, all against TestApp's mock server. serve registers canned JSON routes
 * for a signed-in student, and openLesson launches the app and opens the pinned lesson. Helpers
 * such as shows, find, tap and type wait through TestApp.waitFor, so each step lasts until the
 * screen shows what is expected or the app has no work left. Tests then check what the screen
 * shows, the requests the server recorded, and what OfflineStore holds.
 */
package com.solletec.companion

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.semantics.SemanticsProperties.Disabled
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.ReviewerDetail
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Taking reviewers online and offline, queued attempts, downloads, slides and documents (issue 8). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp")
class TakeTest {
    /**
     * TestApp runs first, so the server, the server property and the network are ready before the
     * compose rule starts.
     */
    @get:Rule(order = 0)
    val app = TestApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * A fresh OfflineStore on the application context at each use, reading whatever the app has
     * persisted.
     */
    private val store get() = OfflineStore(app.app)
    private val pptx = "application/vnd.openxmlformats-officedocument.presentationml.presentation"
    /**
     * more is appended raw after question_text, so it must begin with a comma, as in
     * ,"choices":[...].
     */
    private fun q(id: Int, type: String, label: String, text: String, more: String = "") =
        """{"id":$id,"type":"$type","type_label":"$label","instructions":"$label rules.","question_text":"$text"$more}"""
    private val quiz = """{"id":1,"title":"Quiz 1","questions":[${q(11, "true_false", "True or False", "Rain falls.")}]}"""

    private fun node(text: String) = hasText(text) or hasContentDescription(text)
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    private fun until(what: String, condition: () -> Boolean) = app.waitFor(compose, what, condition)
    private fun shows(vararg texts: String) = texts.forEach { until(it) { count(node(it)) > 0 } }
    private fun gone(text: String) = until("no $text") { count(node(text)) == 0 }
    /** The [i]th node that [m] matches, once it is there: scrolled to if a list holds it further on. */
    private fun find(m: SemanticsMatcher, i: Int = 0) = compose.onAllNodes(m)[i].also {
        // The returned interaction resolves its node only when an action runs on it. The also
        // block first waits until more than i nodes match, scrolling the first scrollable
        // container towards the matcher while none match.
        until("$m") { if (count(m) == 0) runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(m) }; count(m) > i }
    }
    /**
     * i counts only among enabled, clickable matches.
     */
    private fun tap(text: String, i: Int = 0) = find(node(text) and hasClickAction() and isEnabled(), i).performClick()
    private fun type(label: String, text: String) = find(hasSetTextAction() and hasText(label) and isEnabled()).performTextReplacement(text)
    private fun submit() = find(hasText("Submit") and hasClickAction())
    /**
     * onNode requires exactly one match, so the text must appear only once on screen.
     */
    private fun at(text: String) = compose.onNode(node(text)).fetchSemanticsNode().positionInRoot
    private fun take() { tap("Quiz 1"); shows("Rain falls.") }

    /** A signed-in student whose Home pins lesson "The Water Cycle", holding reviewer 1 and deck 4. */
    private fun serve(reviewer: String = quiz) {
        app.signedIn()
        // Subjects and attempts answer with empty lists, and "GET /api" returns the signed-in
        // user.
        listOf("subjects", "attempts").forEach { app.on("GET /api/$it", "[]") }
        app.on("GET /api", """{"user":${TestApp.STUDENT_JSON}}""")
        app.on("GET /api/lessons/pinned", """[{"id":1,"title":"The Water Cycle","subject":{"id":1,"name":"Science"}}]""")
        app.on("GET /api/lessons/1/reviewers", """[{"id":1,"title":"Quiz 1","question_count":1}]""")
        app.on("GET /api/lessons/1/slide-decks", """[{"id":4,"title":"Cycle Slides","slide_count":2}]""")
        app.on("GET /api/reviewers/1", reviewer)
        app.on("GET /api/slide-decks/4", """{"id":4,"title":"Cycle Slides","summary":"How water moves.","slides":[{"title":"Into the air",
            "bullets":["Evaporation","Transpiration"],"notes":"Ask about puddles."},{"title":"Back down","bullets":["Rain"]}]}""")
    }

    /**
     * Serves the routes, launches, waits for the pinned lesson, opens it and waits for its
     * reviewer, then returns the launched scenario.
     */
    private fun openLesson(reviewer: String = quiz) = serve(reviewer).let { app.launch().also { shows("The Water Cycle"); tap("The Water Cycle"); shows("Quiz 1") } }

    private fun toOffline() {
        // The network goes down before Back and Offline are tapped, so the offline screen opens
        // while the device is disconnected.
        app.online(false)
        tap("Back")
        tap("Offline")
    }

    /**
     * Depth-first collection of every WebView in the view tree.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    @Test
    fun aReviewerShowsSectionsByTypeWithTheirInputsAndItsResultReplacesIt() {
        // Six questions of five types. The second true/false question comes last in the list.
        val questions = listOf(
            q(11, "true_false", "True or False", "Rain falls."),
            q(12, "multiple_choice", "Multiple Choice", "Clouds form by?", ""","choices":["Evaporation","Condensation"],"diagram_svg":"<svg/>""""),
            q(13, "word_bank", "Word Bank", "Soaking in is ___.", ""","choices":["infiltration"]"""),
            q(14, "identification", "Identification", "Stored water is ___."),
            q(15, "essay", "Essay", "Explain the cycle."),
            q(16, "true_false", "True or False", "Snow is runoff."),
        ).joinToString(",")
        val scenario = openLesson("""{"id":1,"title":"Quiz 1","questions":[$questions]}""")
        app.on("POST /api/reviewers/1/attempts", """{"percentage":44.4}""", 201)
        take()
        // the second true/false question joins Part I
        assertTrue(at("Snow is runoff.").y < at("Part II. Multiple Choice: Multiple Choice rules.").y)
        // The multiple-choice question's diagram_svg is loaded unchanged into the single WebView
        // on screen.
        scenario.onActivity { assertEquals("<svg/>", shadowOf(webViews(it.window.decorView).single()).lastLoadDataWithBaseURL.data) }
        tap("True")
        tap("b. Condensation")
        type("Type the matching term", "infiltration")
        type("Your answer", "groundwater")
        type("Write your answer", "Heat.")
        val height = { label: String -> compose.onNode(hasText(label) and hasSetTextAction()).fetchSemanticsNode().size.height }
        // The essay field is laid out taller than twice the one-line identification field.
        assertTrue(height("Write your answer") > 2 * height("Your answer"))
        // Question 16 is still unanswered, so Submit stays disabled. Index 1 below picks the
        // second enabled "False", which is question 16's.
        submit().assertIsNotEnabled()
        tap("False", 1)
        submit().assertIsEnabled().performClick()
        // A percentage of 44.4 is shown as "44%".
        shows("44%")
        assertEquals(
            """{"answers":{"11":"True","12":"Condensation","13":"infiltration","14":"groundwater","15":"Heat.","16":"False"}}""",
            app.requests.last { it.method == "POST" }.body.readUtf8(),
        )
        tap("Back")
        shows("Cycle Slides")
    }

    @Test
    fun aSubmitOfflineOrOnAFailingServerIsSavedWithItsNoticeButARefusalStays() {
        openLesson()
        // A 422 keeps the reviewer open and shows its message. A 500 or no network saves the
        // attempt and shows the notice.
        app.on("POST /api/reviewers/1/attempts", """{"message":"Answer them all."}""", 422)
        take()
        tap("True")
        tap("Submit")
        shows("Answer them all.", "Rain falls.")

        // Even a 500 with an empty body counts as a server failure, so the attempt is saved.
        app.on("POST /api/reviewers/1/attempts", "", 500)
        tap("Submit")
        val notice = "Saved on this device. Your answers will be sent and marked as soon as you are back online."
        shows(notice)
        gone("Rain falls.")
        tap("OK")
        gone(notice)

        take()
        tap("False")
        app.online(false)
        tap("Submit")
        shows(notice)
        // Only the 422 and the 500 reached the server; the submit made while offline sent nothing.
        assertEquals(2, app.requested("POST /api/reviewers/1/attempts"))
        // The refused first answer is not queued. Only the two saved ones are, in the order they
        // were submitted.
        assertEquals(listOf(mapOf(11 to "True"), mapOf(11 to "False")), store.pending(2).map { it.answers })
    }

    @Test
    fun queuedAttemptsAreCountedListedAndSentInOrderKeepingWhatCannotBeSentYet() {
        // The 5 ms sleep puts every queued attempt at a later time than the one before, from A
        // through D.
        listOf("A", "B", "C", "D").forEachIndexed { i, t -> store.queue(i + 1, "Quiz $t", mapOf(11 to t), 2); Thread.sleep(5) }
        serve()
        app.online(false)
        val scenario = app.launch()
        shows("Offline — 4 attempts will send when you reconnect.")
        tap("Offline")
        shows("4 attempts waiting for a connection.", "Quiz A", "Quiz D")
        // While offline there is no Send button.
        assertEquals(0, count(hasText("Send")))

        val sent = "{}"
        app.on("POST /api/reviewers/1/attempts", sent, 201)
        app.on("POST /api/reviewers/2/attempts", """{"message":"It was deleted."}""", 422)
        app.on("POST /api/reviewers/3/attempts", "", 401)
        app.on("POST /api/reviewers/4/attempts", sent, 201)
        app.online(true)
        // coming back to the app sends them
        scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // A is sent and B's 422 drops it with a notice. C's 401 stops the round, so D is not
        // tried, which leaves C and D waiting.
        shows("1 offline attempt submitted. Your scores are up to date.", "\"Quiz B\" could not be submitted: It was deleted.")
        tap("OK")
        shows("2 attempts ready to send.", "Quiz C", "Quiz D")

        app.on("POST /api/reviewers/3/attempts", sent, 201)
        tap("Send")
        shows("2 offline attempts submitted. Your scores are up to date.")
        assertEquals(0, store.pendingCount(2))
        val posts = app.requests.filter { it.method == "POST" }
        // Reviewer 3 appears twice: once for the 401 and once for the later Send. Reviewer 4 is
        // posted only in the second round.
        assertEquals(listOf(1, 2, 3, 3, 4).map { "/api/reviewers/$it/attempts" }, posts.map { it.path })
        // posts[3] is the second post to reviewer 3, carrying C's stored answers.
        assertEquals("""{"answers":{"11":"C"}}""", posts[3].body.readUtf8())
    }

    @Test
    fun aDownloadedReviewerIsListedWithItsLessonTakenOfflineWithNoAnswersAndDeleted() {
        openLesson()
        val answer = app.server.dispatcher
        // Wraps the existing dispatcher so that every body arrives 300 ms late, which keeps the
        // busy state on screen long enough to be seen.
        app.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer.dispatch(request).setBodyDelay(300, TimeUnit.MILLISECONDS)
        }
        // an answer left from an earlier try
        take()
        tap("True")
        tap("Back")
        tap("Download for offline")
        // a busy mark in place of the reviewer's download button, then the saved mark
        until("a busy mark") { count(hasContentDescription("Download for offline")) == 1 && count(hasContentDescription("Saved offline")) == 0 }
        shows("Saved offline")
        toOffline()
        shows("Saved reviewers", "Quiz 1", "The Water Cycle · Science", "1 question")
        tap("Take")
        shows("Rain falls.")
        // The answer tapped before the download is not carried into the saved copy, so Submit
        // starts disabled.
        submit().assertIsNotEnabled()
        tap("Back")
        tap("Delete download")
        gone("Quiz 1")
        assertEquals(emptyList<Any>(), store.downloads())
    }

    @Test
    fun aSavedCopyStandsInOfflineOrForAFailingServerAndAnUnreadableOneIsRemoved() {
        store.save(ReviewerDetail.from(JSONObject(quiz)), quiz, "The Water Cycle", "Science")
        // A saved reviewer file holding only a title, which the offline list shows but the app
        // cannot read as a reviewer.
        File(app.app.filesDir, "offline/reviewers/7.json").writeText("""{"title":"Broken quiz"}""")
        openLesson()
        app.on("GET /api/reviewers/1", "", 500)
        take()
        tap("Back")
        app.online(false)
        take()
        // The 500 is the only request; while offline the saved copy is opened without asking the
        // server.
        assertEquals(1, app.requested("GET /api/reviewers/1"))

        tap("Back")
        toOffline()
        shows("Broken quiz")
        // Index 1 is the Take button of "Broken quiz", the second saved entry.
        tap("Take", 1)
        shows("That download could not be read and has been removed.")
        gone("Broken quiz")
        assertEquals(listOf(1), store.downloads().map { it.reviewerId })
    }

    @Test
    fun aDownloadedDeckIsListedOpenedOfflineAndDeleted() {
        openLesson()
        // Index 1 is the deck's download button; the reviewer's comes first.
        tap("Download for offline", 1)
        shows("Saved offline")
        toOffline()
        shows("Saved slides", "Cycle Slides", "The Water Cycle · Science", "2 slides")
        tap("Open")
        shows("How water moves.", "Into the air", "• Evaporation", "Ask about puddles.")
        tap("Back")
        tap("Delete slides download")
        gone("Cycle Slides")
        assertEquals(emptyList<Any>(), store.deckDownloads())
    }

    @Test
    fun theSlidesShowTitlesBulletsAndNotesAndPinchZoomsBetween1xAnd5xAndPans() {
        openLesson()
        tap("Cycle Slides")
        shows("How water moves.", "Into the air", "• Evaporation", "• Transpiration", "Ask about puddles.", "Back down", "• Rain")
        // Both the title and its bullet scale with the zoom, so the gap between them measures the
        // zoom factor.
        val gap = { at("• Evaporation").y - at("Into the air").y }
        val base = gap()
        val screen = compose.onNode(hasScrollToNodeAction())
        fun pinch(from: Float, to: Float) = screen.performTouchInput {
            pinch(center - Offset(from, 0f), center - Offset(to, 0f), center + Offset(from, 0f), center + Offset(to, 0f))
        }
        // The fingers move from 80 px apart to 160 px apart. The range up to 2.01 leaves room for
        // the gesture's slop.
        pinch(40f, 80f)
        assertTrue(gap() / base in 1.2f..2.01f)
        // Going from 20 px to 300 px apart would zoom fifteenfold, but the result is held at 5x.
        pinch(10f, 150f)
        assertEquals(5f, gap() / base, 0.01f)
        val x = at("Into the air").x
        screen.performTouchInput { swipeLeft() }
        // At 5x, a left swipe pans the slide content by more than 50 px.
        assertTrue(at("Into the air").x < x - 50)
        pinch(150f, 10f)
        // Pinching in from 300 px to 20 px brings the zoom back down to 1x.
        assertEquals(1f, gap() / base, 0.01f)
    }

    @Test
    fun documentsAreSavedByTitleAndHandedToAViewerOrTheAppSaysNothingCanOpenThem() {
        // FileProvider keeps the first test's folders: start without them
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        openLesson()
        app.on("GET /api/reviewers/1/pdf", "%PDF")
        fun viewed(file: String) {
            until("a viewer") { shadowOf(app.app).peekNextStartedActivity() != null }
            val it = shadowOf(app.app).nextStartedActivity
            // The file name comes from the title: "Quiz 1" becomes quiz-1-reviewer.pdf and "Cycle
            // Slides" becomes cycle-slides-slides.pptx.
            assertEquals("content://com.solletec.companion.updates/downloads/$file", "${it.data}")
            assertEquals(if (file.endsWith("pdf")) "application/pdf" else pptx, it.type)
        }
        // the top bar's first button, which has no label
        fun topBar() {
            val bar = compose.onNode(hasContentDescription("Back")).fetchSemanticsNode().boundsInRoot.bottom
            // The first clickable node whose bottom is at or above the bottom of the Back button
            // and which has no content description.
            val i = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.bottom <= bar && ContentDescription !in it.config }
            val button = compose.onAllNodes(hasClickAction())[i]
            until("the top bar's button enabled") { Disabled !in button.fetchSemanticsNode().config }
            button.performClick()
        }
        tap("View PDF")
        viewed("quiz-1-reviewer.pdf")
        take()
        topBar()
        viewed("quiz-1-reviewer.pdf")
        tap("Back")
        tap("Cycle Slides")
        shows("Into the air")
        // From here on the deck's path answers "PK", and that body is what ends up in the saved
        // PPTX file.
        app.on("GET /api/slide-decks/4", "PK")
        topBar()
        viewed("cycle-slides-slides.pptx")
        tap("Back")

        // With checkActivities on, starting an activity that nothing resolves throws, so the app
        // reaches its no-viewer message.
        shadowOf(app.app).checkActivities(true)
        tap("Download PPTX")
        shows("The file was saved, but there's no app on this device to open it.")
        // The file is still written to the app's external downloads folder.
        assertEquals("PK", File(app.app.getExternalFilesDir(null), "downloads/cycle-slides-slides.pptx").readText())
    }
}
