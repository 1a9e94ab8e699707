/*
 * Checks the client rules by driving a real ApiClient against the stub server from StubRule. A
 * Memory token store and an Events recorder take the place of persistence and the session
 * callbacks. Each test builds its own client, seeds a session straight into stub state, then
 * changes that state between calls (expiry, maintenance, version floor, cleared sessions,
 * suspension). It then checks the returned ApiResult, the server log and the events in the order
 * they arrived. The form test holds LoginViewModel busy through a repository whose login waits on
 * a CompletableDeferred, and links and report ranges are checked as plain functions against a
 * fixed clock.
 */
package com.evrimex.app

import com.evrimex.app.core.auth.SessionEvents
import com.evrimex.app.core.auth.SignOutReason
import com.evrimex.app.core.auth.TokenStore
import com.evrimex.app.core.navigation.InternalLink
import com.evrimex.app.core.navigation.SafeLinks
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.ClientInfo
import com.evrimex.app.core.network.Me
import com.evrimex.app.core.network.Tokens
import com.evrimex.app.feature.auth.AuthRepository
import com.evrimex.app.feature.auth.LoginViewModel
import com.evrimex.app.feature.reports.ReportRange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: ApiClient's envelope, refresh and forced sign-out; form errors; links; report ranges. */
@RunWith(RobolectricTestRunner::class)
class ClientRulesTest {
    /**
     * Gives each test the stub server and its state; the companion's StubRule.init() is called
     * once before any test of the class runs.
     */
    @get:Rule val stub = StubRule()

    /**
     * In-memory TokenStore: read returns whatever was last written or assigned, and write(null)
     * empties it, which the forced sign-out test reads back through tokens.
     */
    private class Memory(var tokens: Tokens? = null) : TokenStore {
        override fun read() = tokens
        override fun write(tokens: Tokens?) { this.tokens = tokens }
    }

    /**
     * Records every callback as a string in arrival order, so a whole sequence of gate changes is
     * checked with one list equality.
     */
    private class Events : SessionEvents {
        val seen = mutableListOf<String>()
        override fun onSessionLost(reason: SignOutReason) { seen += "lost:$reason" }
        override fun onUpgradeRequired() { seen += "upgrade" }
        override fun onMaintenance(message: String) { seen += "maintenance:$message" }
    }

    /**
     * Builds a client on the stub's base URL by default; passing base points it at another server,
     * as the contract test does.
     */
    private fun client(store: TokenStore, events: SessionEvents, base: String = stub.server.baseUrl) =
        ApiClient(base, ClientInfo("0.8.7 (21)", "device"), store, events)

    /**
     * Creates alice and opens a session for her directly in stub state, then copies that session's
     * access, refresh and id into the store, so no login request is made.
     */
    private fun signIn(store: Memory) {
        val user = stub.state.addUser("alice", "alice@example.com", "secret123")
        val s = stub.state.openSession(user, "test", "0.8.7 (21)")
        store.tokens = Tokens(s.access, s.refresh, s.id)
    }

    @Test
    fun envelopeRefreshAndForcedSignOut() {
        val store = Memory()
        val events = Events()
        val api = client(store, events)
        // Without a session an authenticated call is refused locally.
        assertEquals(401, (runBlocking { api.get("me", Me.serializer()) } as ApiResult.Err).error.http)
        signIn(store)
        assertEquals("alice", (runBlocking { api.get("me", Me.serializer()) } as ApiResult.Ok).value.username)
        // An expired access token is refreshed once and the call retried.
        stub.state.expireAccess(stub.state.users.single().id)
        val before = store.tokens!!
        assertTrue(runBlocking { api.get("me", Me.serializer()) } is ApiResult.Ok)
        assertTrue(store.tokens!!.accessToken != before.accessToken)
        // Exactly one refresh request in the log shows that the retried call did not refresh a
        // second time.
        assertEquals(1, stub.server.log.count { it == "POST /api/mobile/v1/auth/refresh" })
        // Maintenance and upgrade answers move the gate; any other 401 ends the session.
        stub.state.config.maintenance = true
        stub.state.config.maintenanceMessage = "Back soon"
        // Maintenance is switched off again before the next call, so each of the three calls meets
        // a single changed condition.
        runBlocking { api.get("me", Me.serializer()) }
        stub.state.config.maintenance = false
        // With minVersionCode at 99 the call raises the upgrade event; setting it back to 1 lets
        // the following call reach the session check.
        stub.state.config.minVersionCode = 99
        runBlocking { api.get("me", Me.serializer()) }
        stub.state.config.minVersionCode = 1
        // Clearing the server's sessions makes the stored tokens unknown there, so the next 401
        // ends the session locally.
        stub.state.sessions.clear()
        runBlocking { api.get("me", Me.serializer()) }
        // Equality with this exact list also proves that neither the maintenance answer nor the
        // upgrade answer ended the session.
        assertEquals(listOf("maintenance:Back soon", "upgrade", "lost:EXPIRED"), events.seen)
        assertNull(store.tokens)
    }

    @Test
    fun suspendedAndAnswersOutsideTheContract() {
        val store = Memory()
        val events = Events()
        signIn(store)
        // A suspended account ends the session with the SUSPENDED reason rather than EXPIRED.
        stub.state.users.single().suspended = true
        runBlocking { client(store, events).get("me", Me.serializer()) }
        assertEquals(listOf("lost:SUSPENDED"), events.seen)
        // A 200 without the success flag is not taken as success.
        val odd = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { e -> val b = """{"data":{}}""".toByteArray(); e.sendResponseHeaders(200, b.size.toLong()); e.responseBody.write(b); e.close() }
            start()
        }
        try {
            // auth = false lets the request reach the odd server even though this fresh store
            // holds no tokens, unlike the refused call at the start of the first test.
            val r = runBlocking { client(Memory(), Events(), "http://127.0.0.1:${odd.address.port}").get("config", Me.serializer(), auth = false) }
            assertTrue((r as ApiResult.Err).error.message.endsWith("[response_contract]"))
        } finally {
            odd.stop(0)
        }
    }

    @Test
    fun formKeepsFieldErrorsUntilThatFieldChanges() {
        // The login answer stays pending until it is completed, which keeps the view model busy
        // while the second submit arrives.
        val answer = CompletableDeferred<ApiResult<Me>>()
        var calls = 0
        val repo = object : AuthRepository {
            // calls counts only the submits that actually reached the repository.
            override suspend fun login(login: String, password: String): ApiResult<Me> { calls++; return answer.await() }
            override suspend fun register(username: String, email: String, password: String, ref: String?) = TODO()
            override suspend fun google(idToken: String, ref: String?) = TODO()
            override suspend fun forgot(email: String) = TODO()
        }
        val vm = LoginViewModel(repo)
        vm.submit()
        vm.submit() // ignored while busy
        // Waits for the first submit to reach the repository before releasing the answer.
        idleUntil { calls == 1 }
        // A 422 that carries a field map: login gets "bad" and password gets "wrong".
        answer.complete(ApiResult.Err(ApiError(422, "validation", "Check", mapOf("login" to "bad", "password" to "wrong"))))
        idleUntil { !vm.ui.value.busy }
        assertEquals(1, calls)
        // When field errors are present, the message "Check" does not become a form-level error.
        assertNull(vm.ui.value.formError)
        // Editing one field clears only that field's error; login keeps "bad" until login itself
        // is edited.
        vm.set("password", "x")
        assertNull(vm.ui.value.fieldError("password"))
        assertEquals("bad", vm.ui.value.fieldError("login"))
        vm.set("login", "y")
        assertNull(vm.ui.value.error)
        // fail puts the given message into formError.
        vm.fail("Google failed")
        assertEquals("Google failed", vm.ui.value.formError!!.message)
    }

    @Test
    fun linkAndRangeRules() {
        // Accepted forms: an https link on the exact lowercase host with a known path, and the
        // custom videoapp scheme.
        assertEquals(InternalLink.Video("abcdefghij12"), SafeLinks.parse("https://videoapp.example/videos/abcdefghij12"))
        assertEquals(InternalLink.Payouts, SafeLinks.parse("https://videoapp.example/dashboard/payouts"))
        assertEquals(InternalLink.Dmca, SafeLinks.parse("videoapp://dmca"))
        // Each rejected link differs from an accepted form by a query string, an uppercase host,
        // an explicit port, an uppercase video code, plain http, an escaped character or a
        // trailing slash.
        for (bad in listOf("https://videoapp.example/payouts?x=1", "https://VIDEOAPP.example/dmca", "https://videoapp.example:443/dmca",
                "https://videoapp.example/videos/ABCDEFGHIJ12", "http://videoapp.example/dmca", "videoapp://videos/abc%20", "https://videoapp.example/videos/abcdefghij12/")) {
            // bad is passed as the assertion message, so a failure names the link that was
            // accepted.
            assertNull(bad, SafeLinks.parse(bad))
        }
        // With the clock at 23:00 UTC on the 10th, preset(7) ends on the 10th and starts on the
        // 4th, which counts both ends as the seven days.
        val clock = Clock.fixed(Instant.parse("2026-03-10T23:00:00Z"), ZoneOffset.UTC)
        assertEquals(ReportRange(LocalDate.parse("2026-03-04"), LocalDate.parse("2026-03-10")), ReportRange.preset(7, clock))
        assertEquals("range=custom&from=2026-01-01&to=2026-01-31", ReportRange.custom("2026-01-01", "2026-01-31")!!.query())
        // A start after the end, an impossible date (30 February) and a span of 367 days are each
        // refused with null.
        assertNull(ReportRange.custom("2026-02-01", "2026-01-31"))
        assertNull(ReportRange.custom("2026-02-30", "2026-03-01"))
        assertNull(ReportRange.custom("2025-01-01", "2026-01-02"))
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { StubRule.init() }
    }
}
