/*
 * Drives the app end to end under Robolectric against a stub server. Each test seeds users,
 * sessions or config in stub.state, launches MainActivity and interacts by visible text through
 * Compose test finders. It then checks the screen together with the stub's request log or stored
 * state, and some steps call the app container directly to move the session along. The stub rule
 * is ordered before the compose rule, and the companion initialises the stub once for the whole
 * class.
 */
package com.evrimex.app

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.evrimex.app.core.auth.SessionState
import com.evrimex.app.core.network.ApiResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1–6 from the app's start: boot, gates, sign-in, register, forgot, Google, session, logout. */
@RunWith(RobolectricTestRunner::class)
class AuthJourneyTest {
    /**
     * Rule order 0 makes this the outer rule, so the stub is set up before the compose rule and
     * torn down after it.
     */
    @get:Rule(order = 0) val stub = StubRule()
    /**
     * An empty compose rule sets no content of its own; it works against whatever activity
     * launch() starts.
     */
    @get:Rule(order = 1) val ui = createEmptyComposeRule()


    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Matches the editable node whose text includes the label, scrolls it into view, then types.
     * performTextInput adds to existing text, so tests clear a field before retyping.
     */
    private fun type(label: String, text: String) {
        ui.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(text)
    }

    /**
     * Waits for the sign-in screen before typing, so it can be called right after launch().
     */
    private fun signIn(login: String, password: String) {
        ui.waitForText("Welcome back")
        type("Username or e-mail", login)
        type("Password", password)
        ui.onNodeWithText("Sign in").performScrollTo().performClick()
    }

    @Test
    fun bootsToSignInAndSignsIn() {
        stub.state.addUser("alice", "alice@example.com", "secret123")
        launch()
        // The first attempt uses a wrong password so the server's message is checked before the
        // field is cleared and the right password is typed.
        signIn("alice", "wrong-pass")
        ui.waitForText("The password is not correct.")
        ui.onNode(hasSetTextAction() and hasText("Password")).performTextClearance()
        type("Password", "secret123")
        ui.onNodeWithText("Sign in").performClick()
        ui.waitForText("Hi, alice")
        // Confirms the sign-in went through the login endpoint of the stub.
        assertTrue(stub.server.log.any { it == "POST /api/mobile/v1/auth/login" })
    }

    @Test
    fun registersWithReferralAndForgotSendsTheServerMessage() {
        stub.state.addUser("alice", "alice@example.com", "secret123")
        launch()
        ui.waitForText("Welcome back")
        // The forgot flow must show the server's reply naming the e-mail, even though no user has
        // that address.
        ui.onNodeWithText("Forgot your password?").performScrollTo().performClick()
        type("E-mail", "bob@example.com")
        ui.onNodeWithText("Send reset link").performClick()
        ui.waitForText("If an account uses bob@example.com, a reset link is on its way.")
        ui.onNodeWithText("Back").performScrollTo().performClick()
        ui.onNodeWithText("New here? Create an account").performScrollTo().performClick()
        // alice already exists, so the first registration must fail with the taken message before
        // bob is tried. The referral code alice should link bob to alice, which the last assertion
        // checks through referredBy.
        type("Username", "alice")
        type("E-mail", "bob@example.com")
        type("Password", "longenough")
        type("Referral code (optional)", "alice")
        ui.onNodeWithText("Create account").performScrollTo().performClick()
        ui.waitForText("This username is taken.")
        ui.onNode(hasSetTextAction() and hasText("Username")).performTextClearance()
        type("Username", "bob")
        ui.onNodeWithText("Create account").performScrollTo().performClick()
        ui.waitForText("Hi, bob")
        assertEquals(stub.state.users.first { it.username == "alice" }.id, stub.state.users.first { it.username == "bob" }.referredBy)
    }

    @Test
    fun googleButtonFailsHereAndAnIdTokenSignsIn() {
        launch()
        ui.waitForText("Continue with Google")
        // Under Robolectric the Google button gets no credential, so the error key is shown. The
        // test then signs in by calling google() directly with a token in the stub's
        // google:<email> form, and the screen must follow the new session.
        ui.onNodeWithText("Continue with Google").performScrollTo().performClick()
        ui.waitForText("[google_no_credential]")
        runBlocking { assertTrue(app.container.account.google("google:carol@example.com", null) is ApiResult.Ok) }
        ui.waitForText("Hi, carol")
    }

    @Test
    fun maintenanceAndUpgradeGates() {
        // The maintenance flag and message are set before launch, so the first boot shows the
        // message.
        stub.state.config.maintenance = true
        stub.state.config.maintenanceMessage = "Back at noon."
        launch()
        ui.waitForText("Back at noon.")
        stub.state.config.maintenance = false
        // Maintenance is switched off and minVersionCode is raised before Retry, so the next check
        // must show the update gate with both install options.
        stub.state.config.minVersionCode = 22
        ui.onNodeWithText("Retry").performClick()
        ui.waitForText("Update required")
        ui.onNodeWithText("Update on Google Play").assertExists()
        ui.onNodeWithText("Download the APK").assertExists()
    }

    @Test
    fun expiredTokenRefreshesAndALostSessionSignsOut() {
        stub.state.addUser("alice", "alice@example.com", "secret123")
        launch()
        signIn("alice", "secret123")
        ui.waitForText("Hi, alice")
        // Tokens are read before and after the access token is expired on the stub. refreshMe must
        // refresh within the same session id and store a new access token.
        val before = app.container.tokens.read()!!
        stub.state.expireAccess(stub.state.users.first().id)
        runBlocking { assertTrue(app.container.account.refreshMe() is ApiResult.Ok) }
        val after = app.container.tokens.read()!!
        assertEquals(before.sessionId, after.sessionId)
        assertTrue(before.accessToken != after.accessToken)
        assertTrue(stub.server.log.contains("POST /api/mobile/v1/auth/refresh"))

        // Clearing every server session makes the next refresh fail. The app must then sign out
        // with the expiry notice and erase the stored tokens.
        stub.state.sessions.clear()
        runBlocking { app.container.account.refreshMe() }
        ui.waitForText("Your session expired. Please sign in again.")
        assertEquals(null, app.container.tokens.read())
    }

    @Test
    fun suspendedAccountIsSignedOutWithItsNotice() {
        val alice = stub.state.addUser("alice", "alice@example.com", "secret123")
        launch()
        signIn("alice", "secret123")
        ui.waitForText("Hi, alice")
        // Suspending the user on the stub and refreshing must end in SignedOut with the suspension
        // notice.
        alice.suspended = true
        runBlocking { app.container.account.refreshMe() }
        ui.waitForText("This account is suspended.")
        assertTrue(app.container.session.state.value is SessionState.SignedOut)
    }

    @Test
    fun logoutFromAccountAfterConfirming() {
        stub.state.addUser("alice", "alice@example.com", "secret123")
        launch()
        signIn("alice", "secret123")
        ui.waitForText("Hi, alice")
        ui.onNodeWithText("Account").performClick()
        // Sign out lies below the fold, so the scrollable container is scrolled to it first.
        ui.onNode(hasScrollAction()).performScrollToNode(hasText("Sign out"))
        ui.onNodeWithText("Sign out").performClick()
        ui.waitForText("Sign out of this device?")
        // Once the dialog is open two nodes read Sign out, and the last match is clicked as the
        // dialog's confirm button.
        ui.onAllNodesWithText("Sign out").onLast().performClick()
        ui.waitForText("Welcome back")
        assertTrue(stub.server.log.contains("POST /api/mobile/v1/auth/logout"))
        // Logout must reach the logout endpoint and leave the stub with no sessions.
        assertTrue(stub.state.sessions.isEmpty())
    }

    @Test
    fun storedSessionIsRestoredAtBoot() {
        stub.state.addUser("alice", "alice@example.com", "secret123")
        launch()
        signIn("alice", "secret123")
        ui.waitForText("Hi, alice")
        // A second container reads the stored, encrypted tokens as a restarted process would.
        val again = AppContainer(app)
        // A fresh container starts in Restoring, and a BootViewModel built on it must reach
        // Boot.Ready with alice signed in from the stored tokens.
        assertTrue(again.session.state.value is SessionState.Restoring)
        val boot = BootViewModel(again.account, again.session, 21)
        idleUntil { boot.boot.value is Boot.Ready }
        assertEquals("alice", (again.session.state.value as SessionState.SignedIn).me.username)
    }

    companion object {
        /**
         * Initialises the stub once for the class, before any test's rules run.
         */
        @JvmStatic @BeforeClass fun server() { StubRule.init() }
    }
}
