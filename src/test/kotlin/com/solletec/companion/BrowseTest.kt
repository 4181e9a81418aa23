/*
 * Drives the app's browsing screens end to end under Robolectric. Each test answers the API routes
 * it needs through the TestApp rule, launches the activity, then finds, waits for and taps Compose
 * nodes by their visible text or content description. The attempt and lesson helpers build JSON
 * bodies, and home answers everything Home asks for and then launches. The see, gone and tap
 * helpers wrap the semantics queries. TestApp has rule order 0, so it wraps the empty compose
 * rule, which launches nothing itself; every test sets its routes before launching.
 */
package com.solletec.companion

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.solletec.companion.net.OfflineStore
import com.solletec.companion.net.ReviewerDetail
import com.solletec.companion.net.SlideDeck
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Pins the screen to 400 by 800 dp, so what fits without scrolling is the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class BrowseTest {
    @get:Rule(order = 0)
    val app = TestApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Builds one attempt's JSON with percentage as score * 100.0 / total, so 3 of 10 gives 30.0; a
     * zero total writes 0 instead of the NaN that 0 * 100.0 / 0 would print, which JSON cannot
     * hold.
     */
    private fun attempt(id: Int, lesson: String, subject: String, score: Int, total: Int, answers: String = "[]") =
        """{"id":$id,"reviewer_id":1,"reviewer_title":"Quiz $id","lesson_title":"$lesson","subject_name":"$subject","score":$score,
        "total":$total,"percentage":${if (total > 0) score * 100.0 / total else 0},"answers":$answers}"""

    /**
     * Builds a pinned lesson with its subject nested; more is pasted raw before the closing brace,
     * so it must begin with a comma.
     */
    private fun lesson(id: Int, title: String, subjectId: Int, subject: String, more: String = "") =
        """{"id":$id,"title":"$title","is_pinned":true,"subject":{"id":$subjectId,"name":"$subject"}$more}"""

    /**
     * Answers the four routes Home asks for, including three subjects whose ids 1, 2 and 3 the
     * tests reuse in lesson routes (Science is 3). Then it marks the session signed in, launches
     * and waits for the scores heading, and returns the launch result, which some tests keep to
     * drive the activity.
     */
    private fun home(attempts: String = "[]", pinned: String = "[]") = run {
        app.on("GET /api", """{"user":${TestApp.STUDENT_JSON}}""")
        app.on("GET /api/subjects", """[{"id":1,"name":"Art"},{"id":2,"name":"English"},{"id":3,"name":"Science"}]""")
        app.on("GET /api/lessons/pinned", pinned)
        app.on("GET /api/attempts", attempts)
        app.signedIn()
        app.launch().also { see("Your scores") }
    }

    /**
     * A label may be plain text or an icon's content description, so every lookup accepts either.
     */
    private fun shows(text: String) = hasText(text) or hasContentDescription(text)

    private fun see(text: String) = app.waitFor(compose, text) { compose.onAllNodes(shows(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Checks at once, without waiting, so the tests call it only after a see has shown the screen
     * they expect.
     */
    private fun gone(text: String) = assertEquals(0, compose.onAllNodes(shows(text)).fetchSemanticsNodes().size)

    /**
     * Waits for index + 1 clickable, enabled matches so the index exists. performScrollTo fails on
     * a node with no scrollable parent, so its failure is swallowed and the click goes ahead.
     */
    private fun tap(text: String, index: Int = 0) {
        val tappable = shows(text) and hasClickAction() and isEnabled()
        app.waitForNodes(compose, tappable, index + 1)
        compose.onAllNodes(tappable)[index].apply { runCatching { performScrollTo() } }.performClick()
    }

    /**
     * Water in Science scores 3/10 and 9/10, so its row averages 60% with a best of 90%; Verbs in
     * English scores 1/2, which is 50%; Ghost in Art has a total of 0 and must show nowhere.
     */
    private val waterAttempts = "[${attempt(12, "Water", "Science", 3, 10)},${attempt(13, "Verbs", "English", 1, 2)}," +
        "${attempt(11, "Water", "Science", 9, 10)},${attempt(14, "Ghost", "Art", 0, 0)}]"

    @Test
    fun homeShowsScoresPinnedLessonsAndRecentSubjectsFirst() {
        app.on("GET /api/attempts/11", attempt(11, "Water", "Science", 9, 10))
        home(waterAttempts, "[${lesson(5, "Triangles", 1, "Art", ""","reviewer_count":1,"slide_deck_count":0""")}]")
        // one row a lesson: its average and best; an attempt with no points counts nowhere
        see("60%")
        see("Science · 2 tries · best 90%")
        see("English · 1 try · best 50%")
        gone("Ghost")
        see("Triangles")
        see("1 reviewer · 0 PPTs")
        // nothing saved or waiting: no Offline tile
        gone("Offline")
        see("Recent subjects")
        // The unmerged tree gives each Text its own node, so first() is that node's only string.
        // takeLast(3) skips earlier matches on Home, such as the pinned lesson's subject, and
        // leaves the Recent subjects row in screen order.
        val names = compose.onAllNodes(hasText("Art") or hasText("English") or hasText("Science"), useUnmergedTree = true)
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].first().text }
        assertEquals(listOf("Science", "English", "Art"), names.takeLast(3))
        // a score opens that lesson's best attempt
        tap("60%")
        see("9 / 10")
        // Opening the 60% score must fetch attempt 11, the 9/10 one, exactly once.
        assertEquals(1, app.requested("GET /api/attempts/11"))
    }

    @Test
    fun aSubjectListsItsLessonsAndALessonItsReviewersAndSlides() {
        // Three hours and a minute back, so the relative time stays clear of the three-hour
        // boundary.
        val changed = Instant.now().minusSeconds(3 * 3600 + 60)
        // Lesson 1 sits under subject 3, the id Home's list gives Science. The subject list calls
        // decks PPTs, while the lesson screen says slide deck.
        app.on("GET /api/subjects/3/lessons", "[${lesson(1, "Water", 3, "Science",
            ""","file_count":1,"reviewer_count":2,"slide_deck_count":1,"created_by":"Maria Santos","updated_at":"$changed"""")}]")
        app.on("GET /api/lessons/1/reviewers", """[{"id":1,"title":"Quiz A","question_count":6},{"id":2,"title":"Quiz B","question_count":1}]""")
        app.on("GET /api/lessons/1/slide-decks", """[{"id":1,"title":"At a Glance","slide_count":4}]""")
        home()
        tap("Science")
        see("1 file · 2 reviewers · 1 PPT · by Maria Santos")
        see("3 hours ago")
        tap("📌 Water")
        see("1 file · 2 reviewers · 1 slide deck")
        see("Reviewers (2)")
        see("6 questions")
        see("1 question")
        see("Slides (1)")
        see("4 slides")
    }

    @Test
    fun thePinnedListShowsEachLessonsSubject() {
        app.on("GET /api/lessons/6/reviewers", "[]")
        app.on("GET /api/lessons/6/slide-decks", "[]")
        home(pinned = "[${lesson(5, "Triangles", 1, "Art")},${lesson(6, "Cells", 3, "Science")}]")
        // Index 1 picks Home's second View All; the first opens the attempt history.
        tap("View All", 1)
        see("Pinned lessons")
        see("📌 Cells")
        // Title and subject on one merged node show that each row carries its own subject.
        assertEquals(1, compose.onAllNodes(hasText("📌 Triangles") and hasText("Art")).fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodes(hasText("📌 Cells") and hasText("Science")).fetchSemanticsNodes().size)
        tap("📌 Cells")
        see("Reviewers (0)")
        assertEquals(1, app.requested("GET /api/lessons/6/reviewers"))
    }

    @Test
    fun theTopBarListIconOpensTheHistoryAndAnAttemptItsResult() {
        // An empty lesson list for Science gives a screen with its top bar but no lessons.
        app.on("GET /api/subjects/3/lessons", "[]")
        app.on("GET /api/attempts/12", attempt(12, "Water", "Science", 3, 10))
        home(waterAttempts)
        tap("Science")
        see("This subject has no lessons you can see.")
        // the list icon is the top bar's first button without a label
        val unlabelled = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
            SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription) and hasClickAction()
        compose.onAllNodes(unlabelled)[0].performClick()
        see("My attempts")
        see("9/10")
        see("Science · Water")
        // The history writes scores as 3/10 without spaces and the result screen as 3 / 10, so
        // each lookup matches only its own screen.
        tap("3/10")
        see("3 / 10")
        see("30%")
    }

    @Test
    fun aResultShowsEachAnswerAndSelfAssessmentTakesTheServersScore() {
        // Two answers: a true/false marked wrong, and an essay with an empty given answer whose
        // grading fields are passed in, so one builder gives the states before and after
        // self-assessment.
        fun answers(essay: String) = """[{"id":101,"question_text":"Evaporation makes clouds.","given_answer":"True",
            "correct_answer":"False","explanation":"Condensation does.","is_correct":false},
            {"id":102,"question_text":"Explain the cycle.","given_answer":"","correct_answer":"Heat moves water",$essay}]"""
        app.on("GET /api/attempts/12", attempt(12, "Water", "Science", 3, 10, answers(""""is_correct":null""")))
        // The reply carries the new score, 8 of 10, and the essay marked correct; the screen must
        // show these rather than work out its own.
        app.on("POST /api/attempt-answers/102/self-assess", attempt(12, "Water", "Science", 8, 10, answers(""""is_correct":true,"self_assessed":true""")))
        home(waterAttempts)
        tap("View All")
        tap("3/10")
        see("1. Evaporation makes clouds.")
        see("Your answer: True")
        see("Correct answer: False")
        see("Condensation does.")
        see("Incorrect")
        // An empty given answer shows as a dash.
        see("Your answer: —")
        see("Not graded yet")
        // only the answer the server could not grade offers self-assessment
        assertEquals(1, compose.onAllNodesWithText("I got it right").fetchSemanticsNodes().size)
        tap("I got it right")
        see("8 / 10")
        see("Correct (self-assessed)")
        gone("I got it right")
        // The request path is nullable on a recorded request; the body must hold exactly the one
        // flag.
        assertEquals("""{"got_it_right":true}""", app.requests.last { it.path!!.endsWith("self-assess") }.body.readUtf8())
    }

    @Test
    fun backArrowAndSystemBackMoveBackOneScreen() {
        // Triangles is in Art, subject 1, so both the subject's lessons and the lesson's two lists
        // are answered.
        app.on("GET /api/subjects/1/lessons", "[${lesson(5, "Triangles", 1, "Art")}]")
        app.on("GET /api/lessons/5/reviewers", "[]")
        app.on("GET /api/lessons/5/slide-decks", "[]")
        val scenario = home(pinned = "[${lesson(5, "Triangles", 1, "Art")}]")
        // the first screen has no way back
        gone("Back")
        // the pinned lesson's subject name opens that subject
        tap("Art")
        tap("📌 Triangles")
        see("Reviewers (0)")
        // The back arrow goes from the lesson to the subject list, not to Home.
        tap("Back")
        see("📌 Triangles")
        gone("Reviewers (0)")
        // System back goes through the activity's dispatcher on the main thread and leaves the
        // subject list for Home.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        see("Your scores")
        gone("Back")
    }

    @Test
    fun theOfflineTileCountsWhatIsWaitingToSendElseWhatIsSaved() {
        // Saved to the device store before launch, so Home's first read finds two downloads.
        val store = OfflineStore(app.app)
        val reviewer = """{"id":1,"title":"Quiz A","questions":[]}"""
        val deck = """{"id":2,"title":"At a Glance","slides":[]}"""
        store.save(ReviewerDetail.from(JSONObject(reviewer)), reviewer, "Water", "Science")
        store.save(SlideDeck.from(JSONObject(deck)), deck, "Water", "Science")
        val scenario = home()
        // downloads: reviewers and decks together
        see("2 saved")
        // A waiting attempt outranks downloads: once the state is read again, the tile counts one
        // to send and drops the saved count.
        store.queue(1, "Quiz A", mapOf(1 to "True"), TestApp.STUDENT.id)
        app.online(false)
        // coming back to the app reads the device's state again
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        see("1 to send")
        gone("2 saved")
    }

    @Test
    fun aFailedListKeepsTheOthersAndAFailedLoadShowsTheServersMessage() {
        // Routes are set by hand, because home would answer subjects with a list; the 500 bodies
        // carry the messages the screens should show.
        app.on("GET /api/subjects", """{"message":"Subjects are down."}""", 500)
        app.on("GET /api/subjects/1/lessons", """{"message":"Lessons are down."}""", 500)
        app.on("GET /api", """{"user":${TestApp.STUDENT_JSON}}""")
        app.on("GET /api/lessons/pinned", "[${lesson(5, "Triangles", 1, "Art")}]")
        app.on("GET /api/attempts", waterAttempts)
        app.signedIn()
        app.launch()
        // A failed subject list falls back to its empty-state text while the scores still load.
        see("No subjects are available to you yet.")
        see("60%")
        // Art here is the pinned lesson's subject, id 1, whose lesson list fails.
        tap("Art")
        see("Lessons are down.")
        see("This subject has no lessons you can see.")
        tap("Back")
        see("Your scores")
        // The error stays with the subject screen and does not follow the user back to Home.
        gone("Lessons are down.")
    }
}
