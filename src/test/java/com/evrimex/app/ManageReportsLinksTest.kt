/*
 * Drives the signed-in app under Robolectric against one stub server. It covers the payout retry,
 * notices, payment settings, reports, incoming links and the payout intent store. Each test seeds
 * stub.state first, then start() signs alice in and may deliver a VIEW intent, and openAccountPage
 * reaches a page from the Account tab. The rule order matters: StubRule resets the server state
 * before the compose rule starts any activity, and the companion's BeforeClass starts the server
 * before the app reads its base URL. Assertions check both the stub's recorded state and the app's
 * container.
 */
package com.evrimex.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.evrimex.app.feature.manage.PayoutIntentStore
import com.evrimex.stub.StoredPayout
import com.evrimex.stub.StoredTakedown
import com.evrimex.stub.addNotice
import com.evrimex.stub.addVideo
import com.evrimex.stub.newId
import com.evrimex.stub.recordViews
import com.evrimex.stub.today
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 15, 17 and 18: reports, the account pages and links into the app. */
@RunWith(RobolectricTestRunner::class)
class ManageReportsLinksTest {
    /**
     * Order 0, so the stub state is reset before the compose rule at order 1 lets an activity
     * start against it.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    /**
     * Fresh folder per test for the PayoutIntentStore files in payoutIntentRules.
     */
    @get:Rule(order = 2) val tmp = TemporaryFolder()

    /**
     * Lazy, so alice is added only after StubRule.before has reset the state; the first read in a
     * test creates her once for that test instance.
     */
    private val alice by lazy { stub.state.addUser("alice", "alice@example.com", "secret123") }

    /**
     * Reading alice first makes sure the user exists before launchSignedIn logs in as her. A link
     * is sent only after sign-in, as a second launch of MainActivity with an ACTION_VIEW intent.
     */
    private fun start(link: String? = null) {
        alice
        ui.launchSignedIn()
        if (link != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java)
            ActivityScenario.launch<MainActivity>(intent)
        }
    }

    /**
     * reveal scrolls until the label is shown; the label can match several nodes, and onLast
     * clicks the last one in tree order.
     */
    private fun openAccountPage(label: String) {
        ui.onNodeWithText("Account").performClick()
        ui.reveal(label)
        ui.onAllNodesWithText(label).onLast().performClick()
    }

    @Test
    fun unresolvedPayoutIsSentAgainWithTheSameKeyAndMakesOnePayout() {
        alice.payoutMethod = "paypal"
        alice.payoutAddress = "alice@paypal.me"
        val v = stub.state.addVideo(alice, "Hit")
        stub.state.recordViews(v.code, today(), "US", 5_000, 5_000) // $20.00
        // A request whose answer was lost: the server has it, the app still holds the intent.
        val key = app.container.payoutIntents.acquire(alice.id)
        stub.state.payouts += StoredPayout(newId(), alice.id, 20_000_000, "paypal", "alice@paypal.me", key = key)
        start()
        openAccountPage("Payouts")
        // Pressing this resends with the held key; once the button is gone, the asserts check that
        // the server still has one payout and the intent is cleared.
        ui.reveal("Send the request again")
        ui.onNodeWithText("Send the request again").performClick()
        ui.waitUntil(10_000) { !ui.hasNode("Send the request again") }
        assertEquals(1, stub.state.payouts.size)
        assertNull(app.container.payoutIntents.read(alice.id))
        ui.reveal("Cancel payout")
        ui.onNodeWithText("Cancel payout").performClick()
        // Polls the stub's only payout row until its status becomes cancelled.
        ui.waitUntil(10_000) { stub.state.payouts.single().status == "cancelled" }
    }

    @Test
    fun readAllClearsTheUnreadCountAndANoticeOpensItsLink() {
        // The takedown gives the page the notice links to an item to show.
        stub.state.addNotice(alice, "Strike filed", deeplink = "videoapp://dmca")
        stub.state.takedowns += StoredTakedown(newId(), alice.id, "abcdefabcdef", "Copied clip")
        start()
        openAccountPage("Notifications")
        ui.waitForText("Strike filed")
        // Two waits: the server must mark every notice read, and then the button must leave the
        // screen.
        ui.onNodeWithText("Mark all read").performClick()
        ui.waitUntil(10_000) { stub.state.notices.all { it.read } }
        ui.waitUntil(10_000) { !ui.hasNode("Mark all read") }
        ui.onNodeWithText("Strike filed").performClick()
        ui.waitForText("Copied clip")
        ui.onNodeWithText("Counter-notice").performClick()
        // hasSetTextAction must match a single node here, the counter-notice text field; "too
        // short" is 9 characters.
        ui.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("too short")
        // With the form open, two nodes read Counter-notice; onLast clicks the later one.
        ui.onAllNodesWithText("Counter-notice").onLast().performClick()
        ui.waitForText("Explain in at least 20 characters")
        // The session's cached user must also show zero unread after Mark all read.
        assertEquals(0, (app.container.session.state.value as com.evrimex.app.core.auth.SessionState.SignedIn).me.unreadNotifications)
    }

    @Test
    fun paymentSettingsAreSavedWithTheServersFieldErrors() {
        start()
        openAccountPage("Payment settings")
        ui.waitForText("usdt_trc20")
        ui.onNodeWithText("usdt_trc20").performClick()
        // "T1" comes back with the server's field error; performTextInput appends, so the second
        // input leaves "T1T1wallet9" in the field, as the final assertion expects.
        ui.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("T1")
        ui.onNodeWithText("Save").performScrollTo().performClick()
        ui.waitForText("Enter the full payout address.")
        ui.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("T1wallet9")
        ui.onNodeWithText("Save").performScrollTo().performClick()
        ui.waitForText("Saved.")
        assertEquals("usdt_trc20" to "T1T1wallet9", alice.payoutMethod to alice.payoutAddress)
    }

    @Test
    fun reportsShowTheRangesNetRevenue() {
        val v = stub.state.addVideo(alice, "Hit")
        // Dated three days back, so the reports range must span more than today to count it.
        stub.state.recordViews(v.code, today().minusDays(3), "US", 1_000, 1_000) // $4.00
        stub.state.recordViews(stub.state.addVideo(alice, "Fair").code, today(), "FR", 1_000, 1_000) // $2.00
        stub.state.recordViews(stub.state.addVideo(alice, "Gone").code, today(), "DE", 250, 250) // $1.00, reversed
        // views.last() is the DE row just recorded; flagging it reversed is what takes its $1.00
        // off the $7.00.
        stub.state.views.last().reversed = true
        start()
        openAccountPage("Reports")
        ui.waitForText("All dates in UTC")
        ui.reveal("$6.00") // net: $7.00 earned less $1.00 reversed
        // The stub's request log shows that top videos were asked for with a custom range.
        assertTrue(stub.server.log.any { it.startsWith("GET /api/mobile/v1/stats/top-videos?range=custom") })
    }

    @Test
    fun linksOpenTheirPageAndOthersAreDropped() {
        // A link with a query string is dropped: the home screen shows, the payouts page does not,
        // and internalLink stays null.
        start("https://videoapp.example/dashboard/payouts?x=1")
        ui.waitForText("Hi, alice")
        ui.waitForIdle()
        assertFalse(ui.hasNode("Next pay day"))
        assertNull(app.container.internalLink.value)
        // The same path with no query opens the payouts page.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse("https://videoapp.example/dashboard/payouts"), app, MainActivity::class.java))
        ui.waitForText("Next pay day")
    }

    @Test
    fun payoutIntentRules() {
        var now = 1_000L
        // The clock lambda reads now, so the test can move time forward.
        val store = PayoutIntentStore(File(tmp.root, "intent")) { now }
        val key = store.acquire("u1")
        assertEquals(key, store.acquire("u1"))
        assertFalse(key == store.acquire("u2"))
        // 82_800_000 ms is 23 hours; after that, acquire for u1 fails instead of returning the
        // held key.
        now += 82_800_000L
        assertTrue(runCatching { store.acquire("u1") }.isFailure)
        store.resolved("u1")
        assertNull(store.read("u1"))
        // A file at u3's path whose contents differ from what the store wrote for u3 makes read
        // throw.
        File(tmp.root, "intent." + sha("u3")).writeText("other\nk\n1")
        assertTrue(runCatching { store.read("u3") }.isFailure)
    }

    /**
     * Lowercase hex of SHA-256, two digits per byte, to build the file name the store uses per
     * user.
     */
    private fun sha(s: String) = java.security.MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    companion object {
        /**
         * Starts the shared server once, before any app instance exists.
         */
        @JvmStatic @BeforeClass fun server() { StubRule.init() }
    }
}
