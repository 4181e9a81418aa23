/*
 * Gives each test a mock server, the reviewer.server property pointing at it, a network state and
 * clean static state, and releases them afterwards. before clears the cached view-model factory,
 * installs a dispatcher that records every request and answers from the routes map, starts the
 * server, sets the property, registers the default "no update" answer and goes online. after
 * closes every launched activity, clears the property and shuts the server down. Tests add routes
 * with on, start the app with launch, and wait with waitFor, which treats the app as busy while
 * the open activity's view model has unfinished child jobs.
 */
package com.solletec.companion

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solletec.companion.net.Session
import com.solletec.companion.net.User
import kotlinx.coroutines.job
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device and the server around the app in a test: a server on 127.0.0.1 that answers as the
 * Reviewer API would (routes keyed "METHOD /api/path", PATCH by its override header), the
 * `reviewer.server` setting pointing at it, the device's network, and what the app stored.
 */
class TestApp : ExternalResource() {
    val server = MockWebServer()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val session get() = Session(app)
    /**
     * Keyed "METHOD /api/path". Calling on again with the same key replaces the earlier answer.
     */
    private val routes = mutableMapOf<String, MockResponse>()
    /**
     * Copy-on-write, because the dispatcher adds to it on server threads while the test reads it.
     */
    val requests: MutableList<RecordedRequest> = java.util.concurrent.CopyOnWriteArrayList()
    private val launched = mutableListOf<ActivityScenario<MainActivity>>()

    override fun before() {
        // AndroidViewModelFactory keeps the first Application in a static, so a later test's
        // AppViewModel would read the earlier test's stored session: start each test without it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The override header takes precedence over the real method, so a POST carrying it
                // is keyed under the overriding method. The path keeps any query string.
                val key = "${request.getHeader("X-HTTP-Method-Override") ?: request.method} ${request.path}"
                // The exact key is tried first, then the key without its query. For example, "GET
                // /api/x?page=2" falls back to "GET /api/x". Anything else gets a 404 whose
                // message names the key.
                return routes[key] ?: routes[key.substringBefore('?')]
                    ?: MockResponse().setResponseCode(404).setBody("""{"message":"No route $key"}""")
            }
        }
        server.start()
        System.setProperty("reviewer.server", server.url("/").toString().trimEnd('/'))
        // By default no update is offered, so tests that do not cover updates never see the
        // dialog; UpdateTest replaces this route.
        on("GET /api/app/latest", """{"available":false}""")
        online(true)
    }

    override fun after() {
        // An activity left open would keep composing into the next test.
        launched.forEach { it.close() }
        System.clearProperty("reviewer.server")
        // A failure while shutting the server down is ignored.
        runCatching { server.shutdown() }
    }

    /** From now on answers [route] with [body]; the answer can be shaped further (delay, bytes). */
    fun on(route: String, body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setBody(body).also { routes[route] = it }

    fun online(online: Boolean) = setNetwork(app, online)

    /**
     * Stores the token and cached user through Session; call it before launch so the app starts
     * signed in.
     */
    fun signedIn(user: User = STUDENT, token: String = "t-1") {
        session.token = token
        session.cachedUser = user
    }

    /**
     * Recorded so that after can close it and model can find its view model.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { launched += it }

    /** The open activity's view model: every request and other background job of the app runs in its scope. */
    private val model: AppViewModel?
        get() = launched.lastOrNull()?.takeIf { it.state != Lifecycle.State.DESTROYED }?.let { scenario ->
            var model: AppViewModel? = null
            scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
            model
        }

    /** Whether the app is at work: a job of its view model, such as a request, not yet finished. */
    private val working get() = model?.viewModelScope?.coroutineContext?.job?.children?.any() == true

    /**
     * Waits as a user does until [condition] holds: while the app is at work, the screen settling
     * between looks. Fails once the app has nothing left to do and it still does not hold, or when
     * the app has worked for two minutes (hung).
     */
    fun waitFor(compose: ComposeTestRule, what: String, condition: () -> Boolean) {
        // A deadline two minutes ahead, in nanoseconds.
        val end = System.nanoTime() + 120_000_000_000
        var idle = 0
        while (!condition()) {
            // idle counts consecutive looks with no work running and resets whenever a job is
            // running. The third idle look in a row that still fails the condition throws. The
            // error lists every request the server got, to help show what the app did.
            idle = if (working) 0 else idle + 1
            if (idle == 3 || System.nanoTime() > end) throw AssertionError("Still not: $what; the server got ${requests.map { "${it.method} ${it.path}" }}")
            Thread.sleep(20)
            compose.waitForIdle()
        }
    }

    /** Waits as [waitFor] does until at least [n] nodes match [m], such as a button there and enabled. */
    fun waitForNodes(compose: ComposeTestRule, m: SemanticsMatcher, n: Int = 1) =
        waitFor(compose, "$m") { compose.onAllNodes(m).fetchSemanticsNodes().size >= n }

    /**
     * Builds its key the same way the dispatcher does but keeps the query, so a route with a query
     * must be given with it to be counted.
     */
    fun requested(route: String) = requests.count { "${it.getHeader("X-HTTP-Method-Override") ?: it.method} ${it.path}" == route }

    companion object {
        val STUDENT = User(2, "Juan Dela Cruz", "student@example.com", false, true, 1)
        val TEACHER = User(3, "Maria Santos", "teacher@example.com", false, false, 1)
        /**
         * The same student as STUDENT, in the JSON form the API returns, for routes that send the
         * user.
         */
        const val STUDENT_JSON =
            """{"id":2,"name":"Juan Dela Cruz","email":"student@example.com","is_admin":false,"is_student":true,"school_id":1,"avatar_url":null}"""
    }
}

/** The device's network: connected and validated, or without internet. */
fun setNetwork(app: Application, online: Boolean) {
    // Offline means an empty set of capabilities on the active network, rather than no network at
    // all.
    val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = ShadowNetworkCapabilities.newInstance()
    if (online) {
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
}
