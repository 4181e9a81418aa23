/*
 * Covers signing in, resuming a saved session, editing the profile and signing out, each by
 * launching the app against answered API routes and reading the Compose screen. Here both shows
 * and gone wait, because each check follows a network reply. ready waits for a node before the
 * test acts on it, and body reads what the app sent. Tests that reach Home call server() before
 * launching, so Home's requests are answered.
 */
package com.solletec.companion

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solletec.companion.TestApp.Companion.STUDENT_JSON
import com.solletec.companion.net.OfflineStore
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Signing in, the saved session, the profile and signing out (issue 6). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SessionTest {
    @get:Rule(order = 0)
    val app = TestApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private fun node(text: String) = hasText(text) or hasContentDescription(text)
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    private fun until(what: String, condition: () -> Boolean) = app.waitFor(compose, what, condition)
    private fun shows(text: String) = until(text) { count(node(text)) > 0 }
    private fun gone(text: String) = until("no $text") { count(node(text)) == 0 }
    /**
     * onNode is lazy, so the wait in also runs before any action resolves it; acting then needs
     * exactly one match.
     */
    private fun ready(m: SemanticsMatcher) = compose.onNode(m).also { app.waitForNodes(compose, m) }
    private fun tap(text: String) = ready(node(text) and hasClickAction() and isEnabled()).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Finds a text field by its label and replaces its whole contents.
     */
    private fun type(label: String, text: String) = ready(hasSetTextAction() and hasText(label) and isEnabled()).performTextReplacement(text)
    /**
     * Swaps the name and avatar into the base user JSON: a given avatar is quoted and none stays
     * null. Either replace does nothing if the base text differs.
     */
    private fun user(name: String, avatar: String? = null) =
        STUDENT_JSON.replace("Juan Dela Cruz", name).replace("\"avatar_url\":null", "\"avatar_url\":" + (avatar?.let { "\"$it\"" } ?: "null"))
    /**
     * Uses the method-override header when it is present, so a PATCH route matches a POST that
     * carries it. readUtf8 consumes the buffer, so each body can be read once.
     */
    private fun body(route: String) = app.requests.last { "${it.getHeader("X-HTTP-Method-Override") ?: it.method} ${it.path}" == route }.body.readUtf8()

    /** The server as a signed-in user's Home asks it, the stored token accepted. */
    private fun server() {
        // Home's three lists come back empty, one school is offered and the stored token is
        // accepted.
        listOf("GET /api/subjects", "GET /api/lessons/pinned", "GET /api/attempts").forEach { app.on(it, "[]") }
        app.on("GET /api/schools", """[{"id":1,"name":"Riverside High"}]""")
        app.on("GET /api", """{"user":$STUDENT_JSON}""")
    }

    @Test
    fun signingInOpensHomeWithTheSchoolTheFirstNameAndTheInitials() {
        server()
        // The one-second delay keeps the busy mark on screen long enough to be seen.
        app.on("POST /api/login", """{"token":"t-9","user":$STUDENT_JSON}""").setBodyDelay(1, TimeUnit.SECONDS)
        app.launch()
        // The spaces around the email must be trimmed before sending, as the body check below
        // shows.
        type("Email", " student@example.com ")
        type("Password", "student123")
        tap("Sign in")
        until("a busy mark") { count(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)) > 0 }
        shows("Riverside High")
        listOf("Welcome ", "Juan", "JD").forEach { shows(it) }
        assertTrue(body("POST /api/login").contains(""""email":"student@example.com","password":"student123""""))
        assertEquals("t-9", app.session.token)
        assertEquals("Riverside High", app.session.schoolName)
    }

    @Test
    fun aRefusedSignInShowsTheServersMessageUntilDismissed() {
        // Only the field error is expected on screen, not the top-level message.
        app.on("POST /api/login", """{"message":"Invalid.","errors":{"email":["The email field is required."]}}""", 422)
        app.launch()
        tap("Sign in")
        shows("The email field is required.")
        tap("Dismiss")
        gone("The email field is required.")
        assertNull(app.session.token)
    }

    @Test
    fun aSavedSessionTheServerAcceptsOpensHomeWithTheSchoolKept() {
        server()
        app.signedIn()
        app.session.schoolName = "Riverside High"
        app.launch()
        shows("Riverside High")
        shows("Juan")
        // The school's name comes from the saved session; the schools list is never fetched.
        assertEquals(1, app.requested("GET /api"))
        assertEquals(0, app.requested("GET /api/schools"))
    }

    @Test
    fun aSavedSessionIsDroppedOnlyOnA401() {
        app.signedIn()
        // A dropped connection is not a refusal: the cached user still shows and the token stays.
        app.on("GET /api", "").setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        app.launch().use { shows("Juan") }
        app.online(false)
        app.launch().use {
            shows("Offline — you can still take anything you have downloaded.")
            shows("Juan")
        }
        // Across both launches the server records one GET /api, so the offline launch never
        // reached it.
        assertEquals(1, app.requested("GET /api"))
        app.online(true)
        // Only this 401 clears the token and the cached user.
        app.on("GET /api", """{"message":"Unauthenticated."}""", 401)
        app.launch()
        shows("Email")
        // the sign-in screen is also the first screen before the answer: wait for the answer
        until("the session dropped") { app.requested("GET /api") == 2 && app.session.token == null }
        assertNull(app.session.token)
        assertNull(app.session.cachedUser)
    }

    @Test
    fun theProfileChangesTheNameAndThePicture() {
        server()
        app.signedIn()
        app.on("PATCH /api/profile", user("Ana Reyes"))
        // The avatar URL points at the mock server itself.
        app.on("POST /api/profile/avatar", user("Ana Reyes", app.server.url("/storage/avatars/a.png").toString()))
        app.on("DELETE /api/profile/avatar", user("Ana Reyes"))
        val scenario = app.launch()
        shows("JD")
        tap("JD")
        // Surrounding spaces are trimmed, and the initials follow the new name.
        type("Name", "  Ana Reyes ")
        tap("Save")
        shows("AR")
        assertTrue(body("PATCH /api/profile").contains(""""name":"Ana Reyes""""))
        tap("Change picture")
        // Three bytes are enough, because only the upload request and the returned URL are
        // checked.
        val picture = File(app.app.cacheDir, "a.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        scenario.onActivity {
            // The picker is started for a result, and the shadow answers it with the file's Uri as
            // if the user had chosen it.
            val request = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        }
        shows("Your profile picture")
        assertEquals(1, app.requested("POST /api/profile/avatar"))
        tap("Remove picture")
        shows("AR")
        gone("Your profile picture")
        tap("Back")
        shows("Ana")
        shows("AR")
    }

    @Test
    fun aPasswordChangeClearsTheFieldsAndShowsTheServersRefusal() {
        server()
        app.signedIn()
        app.on("PUT /api/profile/password", """{"message":"Invalid.","errors":{"current_password":["The current password is incorrect."]}}""", 422)
        app.launch()
        shows("JD")
        tap("JD")
        type("Current password", "old")
        type("New password", "newpass123")
        type("Confirm new password", "newpass123")
        tap("Change password")
        shows("The current password is incorrect.")
        assertTrue(body("PUT /api/profile/password").contains(""""current_password":"old","password":"newpass123","password_confirmation":"newpass123""""))
        // After the refusal no editable field holds a masking bullet, so all three password fields
        // were cleared.
        compose.onAllNodes(hasSetTextAction() and hasText("•", substring = true)).assertCountEquals(0)
    }

    @Test
    fun signingOutAsksFirstThenDropsDownloadsButKeepsWaitingAttempts() {
        server()
        app.signedIn()
        val store = OfflineStore(app.app)
        // One download is written straight to disk, and one attempt is queued for owner 2; the
        // attempts route fails with 503, so that attempt cannot be sent.
        File(app.app.filesDir, "offline/reviewers/5.json").writeText("""{"reviewer":{"id":5},"title":"Quiz"}""")
        store.queue(5, "Quiz", mapOf(1 to "a"), 2)
        app.on("POST /api/reviewers/5/attempts", """{"message":"Down."}""", 503)
        app.on("POST /api/logout", """{"message":"Logged out."}""")
        app.launch()
        shows("JD")
        tap("JD")
        // the top bar's sign-out icon, unlabelled: the last of its unlabelled buttons
        val icons = compose.onAllNodes(hasClickAction() and !hasText("", true) and !hasContentDescription("", true))
        icons[icons.fetchSemanticsNodes().size - 1].performClick()
        shows("Sign out on this device?")
        tap("Cancel")
        gone("Sign out on this device?")
        assertEquals("t-1", app.session.token)
        // The profile screen has its own Sign out button and the dialog repeats the label; only
        // the one inside the dialog confirms.
        tap("Sign out")
        ready(hasText("Sign out") and hasAnyAncestor(isDialog()) and isEnabled()).performClick()
        shows("Email")
        assertEquals(1, app.requested("POST /api/logout"))
        assertNull(app.session.token)
        // The downloads are gone, but the waiting attempt for owner 2 is kept.
        assertTrue(store.downloads().isEmpty())
        assertEquals(1, store.pending(2).size)
    }
}
