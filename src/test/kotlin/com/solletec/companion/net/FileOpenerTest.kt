/*
 * Tests FileOpener with Robolectric. It saves bytes to a file and then opens that file in a
 * viewer. The opening step should start an ACTION_VIEW intent with a content URI and a read grant.
 * When no activity can handle that intent, the opening step should raise a user-facing error.
 */
package com.solletec.companion.net

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileOpenerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun savesTheFileAndHandsAViewerAContentUriOrSaysItWasSaved() {
        val file = FileOpener.save(app, "unit-1-reviewer.pdf", byteArrayOf(1, 2, 3))
        assertEquals(listOf<Byte>(1, 2, 3), file.readBytes().toList())
        // Robolectric records the started intent rather than launching anything.
        // nextStartedActivity then reads it back.
        FileOpener.open(app, file, "application/pdf")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/pdf", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("com.solletec.companion.updates", intent.data!!.authority)
        assertTrue(intent.data!!.path!!.endsWith("/unit-1-reviewer.pdf"))
        // Without the read grant, the receiving app could not read the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // no app on the device can open it (FileProvider caches its roots per process: one test)
        shadowOf(app).checkActivities(true)
        // The ActivityNotFoundException from startActivity surfaces as this message.
        val error = runCatching { FileOpener.open(app, file, "application/pdf") }.exceptionOrNull()
        assertEquals("The file was saved, but there's no app on this device to open it.", error?.message)
        // The file is kept when opening fails.
        assertTrue(file.exists())
    }
}
