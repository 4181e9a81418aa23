package com.solletec.companion

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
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

/** A teacher's work: lessons, materials, borrowing, new reviewers and slides, the answer key. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h800dp")
class AuthoringTest {
    @get:Rule(order = 0)
    val app = TestApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun lesson(id: Int = 1, title: String = "Water", more: String = "") =
        """{"id":$id,"title":"$title","can_edit":true$more}"""

    private fun files(vararg f: String) = """{"uploaded_files":[${f.joinToString(",")}]}"""
    private fun file(id: Int, title: String, from: String? = null) =
        """{"id":$id,"title":"$title","borrowed_from":${from?.let { """{"id":2,"title":"$it"}""" }}}"""

    /** Signed in as [user], Science holding [lessons], lesson 1 [reviewers] and [decks]; then opens [open]. */
    private fun start(open: String? = "Water", lessons: String = lesson(), user: String = TEACHER, reviewers: String = "[]", decks: String = "[]") =
        app.run {
            signedIn(if (user == TEACHER) TestApp.TEACHER else TestApp.STUDENT)
            on("GET /api", """{"user":$user}""")
            on("GET /api/subjects", """[{"id":1,"name":"Science"}]""")
            on("GET /api/subjects/1/lessons", "[$lessons]")
            on("GET /api/lessons/1/reviewers", reviewers)
            on("GET /api/lessons/1/slide-decks", decks)
            launch().also { tap("Science"); open?.let { tap(it) } }
        }

    private fun shows(text: String) = hasText(text) or hasContentDescription(text)
    private fun until(what: String, condition: () -> Boolean) = app.waitFor(compose, what, condition)
    private fun see(text: String, shown: Boolean = true) =
        until(if (shown) text else "no $text") { compose.onAllNodes(shows(text), true).fetchSemanticsNodes().isNotEmpty() == shown }

    private fun tap(text: String, where: SemanticsMatcher = shows(text)) = (where and hasClickAction() and isEnabled()).let { m ->
        app.waitForNodes(compose, m)
        compose.onAllNodes(m).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun tapInDialog(text: String) = tap(text, shows(text) and hasAnyAncestor(isDialog()))
    private fun tick(index: Int) = compose.onAllNodes(isToggleable())[index].performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: String, text: String) = (hasSetTextAction() and hasText(label) and isEnabled()).let { m ->
        app.waitForNodes(compose, m)
        compose.onNode(m).performTextReplacement(text)
    }
    private fun body(route: String) = JSONObject(app.requests.last { "${it.method} ${it.path}" == route }.body.readUtf8())

    @Test
    fun newLessonOpensOrTheFormShowsTheRefusal() {
        app.on("GET /api/academic-grade-levels", """[{"id":7,"name":"Grade 7"}]""")
        app.on("GET /api/terms", """[{"id":1,"name":"Q1"},{"id":2,"name":"Q2","is_current":true}]""")
        app.on("POST /api/subjects/1/lessons", """{"errors":{"title":["Title taken."]}}""", 422)
        start(open = null)
        tap("Add"); type("Title", "Rocks"); tap("Create lesson")
        see("Title taken.")
        // a new form does not show the last one's refusal
        tap("Back"); tap("Add"); see("Title taken.", shown = false)
        app.on("POST /api/subjects/1/lessons", lesson(title = "Rocks"), 201)
        type("Title", " Rocks "); tap("Grade 7"); tap("Create lesson")
        see("Rename"); see("Rocks")
        val sent = body("POST /api/subjects/1/lessons")
        assertEquals(listOf("Rocks", 7, 2), listOf(sent["title"], sent["academic_grade_level_id"], sent["term_id"]))
    }

    @Test
    fun renamePrivatePinAndHomesPinnedCard() {
        app.on("PATCH /api/lessons/1/title", lesson(title = "Rain"))
        app.on("PATCH /api/lessons/1/visibility", lesson(title = "Rain", more = ""","is_private":true"""))
        app.on("PATCH /api/lessons/1/pin", lesson(title = "Rain", more = ""","is_private":true,"is_pinned":true"""))
        start()
        tap("Rename"); type("Title", "  Rain  "); tapInDialog("Save")
        see("Rain"); assertEquals("Rain", body("POST /api/lessons/1/title")["title"])
        tap("Make private"); see("🔒 Private")
        tap("Pin"); see("Unpin")
        tap("Back"); see("Add"); tap("Back"); see("Rain 🔒")
        app.on("PATCH /api/lessons/1/pin", lesson(title = "Rain", more = ""","is_private":true"""))
        tap("Rain 🔒"); tap("Unpin"); see("Pin")
        tap("Back"); see("Rain 🔒", shown = false)
    }

    @Test
    fun unusedLessonGoesAtOnceUsedOneWithItsTitleTyped() {
        val used = lesson(more = ""","was_used":true,"attempt_count":2""")
        app.on("DELETE /api/lessons/2", "{}")
        app.on("DELETE /api/lessons/1", """{"message":"Type its title."}""", 422)
        app.on("DELETE /api/lessons/1?confirmation=Water", "{}")
        start(open = "Dry", lessons = lesson(2, "Dry") + "," + used)
        app.on("GET /api/subjects/1/lessons", "[$used]")
        tap("Delete"); see("Dry", shown = false)
        tap("Water"); tap("Delete"); see("Delete \"Water\"?")
        type("Lesson title", "Wet"); tapInDialog("Delete")
        see("Type its title.")
        app.on("GET /api/subjects/1/lessons", "[]")
        type("Lesson title", "Water"); tapInDialog("Delete")
        see("Water", shown = false)
    }

    @Test
    fun ownAndBorrowedMaterialsGoAfterAConfirmation() {
        app.on("GET /api/lessons/1/materials", files(file(10, "notes.txt"), file(20, "cells.md", from = "Cells")))
        app.on("DELETE /api/lessons/1/materials/10", "{}")
        app.on("DELETE /api/lessons/1/borrowed-files/20", "{}")
        start(); tap("Materials")
        see("Borrowed from Cells")
        tap("Delete material"); see("Delete \"notes.txt\"?")
        app.on("GET /api/lessons/1/materials", files(file(20, "cells.md", from = "Cells")))
        tapInDialog("Delete"); see("notes.txt", shown = false)
        tap("Remove borrowed material"); see("Remove \"cells.md\"?")
        app.on("GET /api/lessons/1/materials", files())
        tapInDialog("Remove"); see("No materials on this lesson yet.")
    }

    @Test
    fun pickedFilesUploadOrShowTheRefusal() {
        app.on("POST /api/lessons/1/materials", files(file(10, "a.txt"), file(11, "b.md")), 201)
        val scenario = start()
        fun pick(vararg names: String) = scenario.onActivity { activity ->
            val uris = names.map { Uri.fromFile(File(activity.cacheDir, it).apply { writeText("Text of $it.") }) }
            val clip = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
            val picker = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        tap("Add files"); pick("a.txt", "b.md")
        until("the upload") { app.requested("POST /api/lessons/1/materials") == 1 }
        val upload = app.requests.last { it.method == "POST" }.body.readUtf8()
        listOf("filename=\"a.txt\"", "Text of a.txt.", "filename=\"b.md\"").forEach { assertTrue(upload, it in upload) }
        app.on("POST /api/lessons/1/materials", """{"errors":{"files.0":["Only txt, md, docx."]}}""", 422)
        tap("Add files"); pick("c.pdf")
        see("Only txt, md, docx.")
    }

    @Test
    fun borrowNoticeIsWhatTheServerSaid() {
        app.on("GET /api/lessons/1/borrow-sources", """{"lessons":[{"id":2,"title":"Lab Session","files":[
            {"id":5,"title":"cells.md","already_borrowed":true},{"id":6,"title":"parts.txt"}]}]}""")
        app.on("POST /api/lessons/1/borrowed-files", """{"status":"Borrowed 1 file from \"Lab Session\"."}""")
        start(); tap("Borrow")
        see("0 B · already borrowed"); tap("parts.txt"); tapInDialog("Borrow")
        see("Borrowed 1 file from \"Lab Session\".")
        assertEquals("[6]", body("POST /api/lessons/1/borrowed-files")["file_ids"].toString())
    }

    @Test
    fun newReviewerWithinLimitsOrTheRefusal() {
        app.on("GET /api/lessons/1/materials", files(file(10, "notes.txt")))
        app.on("GET /api/generation-limits", """{"min_questions":3,"max_questions":11,"daily_remaining":1,"can_use_comprehensive":true}""")
        app.on("POST /api/lessons/1/reviewers", """{"message":"None left today."}""", 429)
        start(); tap("New reviewer")
        see("1 generation left today"); see("Questions (10 of at most 11)"); see("Auto-generate", shown = false)
        tick(0); tap("More True or false"); tick(1)
        tap("Create reviewer"); see("None left today.")
        app.on("POST /api/lessons/1/reviewers", "{}", 201)
        app.on("GET /api/lessons/1/reviewers", """[{"id":4,"title":"Reviewer 2"}]""")
        tap("Create reviewer"); see("Reviewer 2")
        val sent = body("POST /api/lessons/1/reviewers")
        assertEquals("""[10] {"multiple_choice":10,"true_false":1} true false""",
            "${sent["file_ids"]} ${sent["question_counts"]} ${sent["comprehensive"]} ${sent["auto_generate"]}")
    }

    @Test
    fun newSlidesWithTheirCountOrTheRefusal() {
        app.on("GET /api/lessons/1/materials", files(file(10, "notes.txt")))
        app.on("GET /api/generation-limits", """{"min_slides":3,"max_slides":15}""")
        app.on("POST /api/lessons/1/slide-decks", """{"message":"3 to 15 slides."}""", 422)
        start(); tap("New slides"); see("Between 3 and 15."); see("Comprehensive engine", shown = false)
        tick(0); compose.onNode(hasSetTextAction()).performTextReplacement("20"); tap("Build slides")
        see("3 to 15 slides.")
        app.on("POST /api/lessons/1/slide-decks", "{}", 201)
        app.on("GET /api/lessons/1/slide-decks", """[{"id":3,"title":"Slides 2"}]""")
        compose.onNode(hasSetTextAction()).performTextReplacement("5"); tap("Build slides")
        see("Slides 2")
        assertEquals("[10] 5", body("POST /api/lessons/1/slide-decks").let { "${it["file_ids"]} ${it["slide_count"]}" })
    }

    @Test
    fun reviewerAndSlideDeckAreDeleted() {
        app.on("DELETE /api/reviewers/4", "{}")
        app.on("DELETE /api/slide-decks/3", "{}")
        start(reviewers = QUIZ, decks = """[{"id":3,"title":"Deck"}]"""); see("Deck")
        app.on("GET /api/lessons/1/reviewers", "[]")
        tap("Delete reviewer"); see("No reviewers yet."); see("Deck")
        app.on("GET /api/lessons/1/slide-decks", "[]")
        tap("Delete slides"); see("No slides yet.")
    }

    @Test
    fun answerKeyAfterTheCodeInTakeOrderThenAtOnce() {
        val q = listOf("true_false", "multiple_choice", "true_false").mapIndexed { i, t -> """{"id":${i + 1},"type":"$t"}""" }
        app.on("GET /api/reviewers/4", """{"id":4,"title":"Quiz","questions":$q}""")
        app.on("GET /api/reviewers/4/answer-key/content", "{}", 403)
        app.on("POST /api/reviewers/4/answer-key/send", """{"email":"teacher@example.com"}""")
        app.on("POST /api/reviewers/4/answer-key/verify", """{"verified":false}""")
        start(reviewers = QUIZ); tap("Quiz"); tap("Answer key")
        see("We sent a code to teacher@example.com. Enter it below.")
        type("Verification code", "111111"); tapInDialog("Submit"); see("That code is not right.")
        tapInDialog("Resend code"); until("a second code") { app.requested("POST /api/reviewers/4/answer-key/send") == 2 }
        app.on("POST /api/reviewers/4/answer-key/verify", """{"verified":true}""")
        app.on("GET /api/reviewers/4/answer-key/content", """{"answers":[{"question_id":1,"correct_answer":"True","explanation":"One."},
            {"question_id":2,"correct_answer":"B"},{"question_id":3,"correct_answer":"False"}]}""")
        type("Verification code", "222222"); tapInDialog("Submit")
        listOf("1. True", "One.", "2. False", "3. B").forEach { see(it) }
        tapInDialog("Dismiss"); tap("Answer key"); see("3. B")
        assertEquals(2, app.requested("POST /api/reviewers/4/answer-key/send"))
    }

    @Test
    fun studentSeesNoneOfThis() {
        app.on("GET /api/reviewers/4", """{"id":4,"title":"Quiz","questions":[{"id":1,"type":"essay","question_text":"Why?"}]}""")
        start(open = null, user = TestApp.STUDENT_JSON, reviewers = QUIZ)
        see("Add", shown = false); tap("Water"); see("Quiz")
        listOf("Rename", "Delete", "Materials", "Borrow", "New reviewer").forEach { see(it, shown = false) }
        tap("Quiz"); see("Why?"); see("Answer key", shown = false)
    }

    private companion object {
        const val QUIZ = """[{"id":4,"title":"Quiz"}]"""
        const val TEACHER = """{"id":3,"name":"Maria Santos","email":"teacher@example.com","is_student":false,"school_id":1}"""
    }
}
