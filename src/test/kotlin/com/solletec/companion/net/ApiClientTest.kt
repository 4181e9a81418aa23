/*
 * Tests ApiClient against a local MockWebServer, with Robolectric supplying the Android context
 * that Session needs. Each test queues canned responses, runs client calls, and then checks two
 * things: what the client returned or threw, and the request the server actually received. Queued
 * responses are served in order, one per request. This means the order of calls inside a test must
 * match the order of the enqueue calls.
 */
package com.solletec.companion.net

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = MockWebServer()
    private lateinit var session: Session
    private lateinit var api: ApiClient

    @Before
    fun setUp() {
        server.start()
        // Set before Session and ApiClient are built, so anything read at construction already
        // sees the mock server's base URL.
        System.setProperty("reviewer.server", server.url("/").toString())
        session = Session(ApplicationProvider.getApplicationContext())
        api = ApiClient(session)
    }

    @After
    fun tearDown() {
        System.clearProperty("reviewer.server")
        // One test shuts the server down itself, so a second shutdown failing here is ignored.
        runCatching { server.shutdown() }
    }

    /**
     * Runs the block and returns what it threw, cast to ApiException. If the block returns
     * normally, the null cast throws and the test fails.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    @Test
    fun signInStoresTheTokenAndReadsTheUser() = runBlocking {
        server.enqueue(
            MockResponse().setBody(
                """{"token":"t-1","user":{"id":4,"name":"Ana Cruz","email":"ana@example.com",
                "is_admin":false,"is_student":true,"school_id":2,"avatar_url":null}}""",
            ),
        )
        val user = api.login("ana@example.com", "secret")
        assertEquals("t-1", session.token)
        assertEquals(User(4, "Ana Cruz", "ana@example.com", false, true, 2, null), user)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("/api/login", request.path)
        // Sign-in happens before any token exists, so no bearer header is sent.
        assertNull(request.getHeader("Authorization"))
    }

    @Test
    fun errorsGiveTheFirstValidationErrorThenTheMessageThenTheStatusText() {
        server.enqueue(
            MockResponse().setResponseCode(422)
                .setBody("""{"message":"The given data was invalid.","errors":{"email":["These credentials do not match."]}}"""),
        )
        server.enqueue(MockResponse().setResponseCode(422).setBody("""{"message":"Title taken."}"""))
        server.enqueue(MockResponse().setResponseCode(401))
        // A token is needed for subjects() to reach the server at all (see the next test). Without
        // it, the two queued responses would never be consumed.
        session.token = "t-1"
        // Each call consumes the next queued response. A 422 with "errors" yields the first field
        // message, a 422 with only "message" yields that message, and a bodyless 401 yields the
        // fixed expiry text.
        assertEquals("These credentials do not match.", failure { api.login("a", "b") }.message)
        assertEquals("Title taken.", failure { api.subjects() }.message)
        val expired = failure { api.subjects() }
        assertEquals(401, expired.status)
        assertEquals("Your session has expired. Please sign in again.", expired.message)
    }

    @Test
    fun anUnreachableServerOrAMissingTokenFailsBeforeAnAnswer() {
        // Nothing is queued and no token is set, so the 401 comes from the client without a
        // request.
        assertEquals(401, failure { api.subjects() }.status)
        session.token = "t-1"
        server.shutdown()
        val unreachable = failure { api.subjects() }
        // Status 0 marks a connection failure, because no HTTP status was ever received.
        assertEquals(0, unreachable.status)
        assertEquals("Could not reach the server. Check the address and that it is running.", unreachable.message)
    }

    @Test
    fun patchGoesOutAsPostWithTheOverrideHeader() = runBlocking {
        session.token = "t-1"
        server.enqueue(MockResponse().setBody("""{"id":4,"name":"Ana","email":"a@x","is_student":true}"""))
        assertEquals("Ana", api.updateProfileName("Ana").name)
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        // The server sees a POST, and the real verb travels in the override header.
        assertEquals("PATCH", request.getHeader("X-HTTP-Method-Override"))
        assertEquals("Bearer t-1", request.getHeader("Authorization"))
        assertEquals("""{"name":"Ana"}""", request.body.readUtf8())
    }
}
