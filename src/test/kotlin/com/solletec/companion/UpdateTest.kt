/*
 * Robolectric tests of the in-app update flow against TestApp's server. offer makes "GET
 * /api/app/latest" describe a release and serves its file at /downloads/u.apk with a throttled
 * body. Tests launch the app, read the update dialog and tap its buttons. comeBack moves the
 * activity out of RESUMED and back, so the app checks again and shows a changed offer. Assertions
 * cover the dialog's texts, the intents the app started, the bytes handed to the installer, and
 * the versions Session stores as dismissed or attempted.
 */
package com.solletec.companion

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The in-app update (issue 10). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UpdateTest {
    @get:Rule(order = 0)
    val app = TestApp()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * 4096 bytes counting 0 to 255 over and over. sha is their hex SHA-256, so the default offer
     * carries the file's real checksum.
     */
    private val apk = ByteArray(4096) { it.toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    private fun until(what: String, condition: () -> Boolean) = app.waitFor(compose, what, condition)
    private fun shows(text: String, substring: Boolean = false) = until(text) { count(hasText(text, substring)) > 0 }
    private fun gone(text: String) = until("no $text") { count(hasText(text)) == 0 }
    /**
     * Waits until an enabled, clickable node with this exact text exists, then clicks it.
     */
    private fun tap(text: String) = (hasText(text) and hasClickAction() and isEnabled()).let { m ->
        app.waitForNodes(compose, m)
        compose.onNode(m).performClick()
    }
    private fun comeBack(scenario: ActivityScenario<MainActivity>) {
        // Dropping to STARTED and resuming again is enough for the app to check for updates once
        // more.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }
    private fun nextIntent(): Intent? = shadowOf(app.app).nextStartedActivity

    /** The server offers [code] as the latest release, its file served from /downloads/u.apk. */
    private fun offer(code: Int = 18, name: String = "4.7.0", mandatory: Boolean = false, sha256: String = sha) {
        app.on(
            "GET /api/app/latest",
            """{"available":true,"version_code":$code,"version_name":"$name","notes":"Faster sync.","size_bytes":${apk.size},
            "sha256":"$sha256","mandatory":$mandatory,"download_url":"${app.server.url("/downloads/u.apk")}"}""",
        )
        // The body is throttled to 2048 bytes per second, so half of the 4096 bytes arrive after
        // the first second and "50%" can be seen.
        app.on("GET /downloads/u.apk", "").setBody(Buffer().write(apk)).throttleBody(2048, 1, TimeUnit.SECONDS)
    }

    @Test
    fun aNewerReleaseIsOfferedAndLaterIsRememberedForThatVersion() {
        offer()
        val scenario = app.launch()
        shows("Update available")
        // 4096 bytes are shown as "4.0 KB".
        shows("Version 4.7.0 · 4.0 KB")
        shows("Faster sync.")
        tap("Later")
        gone("Update available")
        // Later stores the offered version code. An offer of 19 is above it, so it is shown again
        // on resume.
        assertEquals(18, app.session.dismissedUpdateVersion)
        offer(19, "4.8.0")
        comeBack(scenario)
        shows("Version 4.8.0 · 4.0 KB")
    }

    @Test
    fun aMandatoryUpdateCannotBeDismissedAndOneNotAboveTheAppIsDropped() {
        // Even though version 18 was dismissed before, a mandatory offer of 18 still shows, and it
        // has no Later button.
        app.session.dismissedUpdateVersion = 18
        offer(mandatory = true)
        val scenario = app.launch()
        shows("Update required")
        shows("This update has to be installed before you can carry on.")
        assertEquals(0, count(hasText("Later")))
        // A release with code 17 must be dropped once the app resumes.
        offer(17)
        comeBack(scenario)
        gone("Update required")
    }

    @Test
    fun downloadAndInstallAsksForThePermissionThenDownloadsAndHandsTheFileToTheInstaller() {
        offer()
        app.launch()
        tap("Download and install")
        // Without install permission, the first tap opens the unknown-sources setting for this
        // package and downloads nothing.
        val settings = nextIntent()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.solletec.companion", settings.dataString)
        assertEquals(0, app.requested("GET /downloads/u.apk"))
        shadowOf(app.app.packageManager).setCanRequestPackageInstalls(true)
        tap("Download and install")
        shows("50%")
        until("the installer") { shadowOf(app.app).peekNextStartedActivity() != null }
        val install = nextIntent()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.solletec.companion.updates", install.data!!.authority)
        // The installer receives a content URI whose bytes equal the served file.
        assertEquals(apk.toList(), app.app.contentResolver.openInputStream(install.data!!)!!.readBytes().toList())
        assertEquals(18, app.session.attemptedUpdateVersion)
    }

    @Test
    fun aFailedDownloadOrCheckShowsTheErrorAndClearsTheProgress() {
        shadowOf(app.app.packageManager).setCanRequestPackageInstalls(true)
        // A checksum other than the file's, so the download fails the integrity check.
        offer(sha256 = "0".repeat(64))
        app.launch()
        tap("Download and install")
        shows("The downloaded update failed its integrity check.")
        compose.onNodeWithText("Download and install").assertIsEnabled()
        // Replaces the file route, so the next try gets a 404.
        app.on("GET /downloads/u.apk", "", 404)
        tap("Download and install")
        shows("The update could not be downloaded (404).")
        compose.onNodeWithText("Download and install").assertIsEnabled()
        assertNull(nextIntent())
        // After failures the attempted version stays 0 and no installer is started.
        assertEquals(0, app.session.attemptedUpdateVersion)
    }

    @Test
    fun aReleaseWhoseInstallWasAttemptedSaysAndroidDidNotInstallItAndCanBeDismissed() {
        // A recorded install attempt for the offered version makes the dialog say Android did not
        // install it, and Later closes it even though the update is mandatory.
        app.session.attemptedUpdateVersion = 18
        offer(mandatory = true)
        app.launch()
        shows("Android did not install it", substring = true)
        tap("Later")
        gone("Update required")
    }
}
