/*
 * Runs the signed-in app against the stub to check the dashboard totals and insights, the polling
 * of a processing video, the Account page and signing out other devices. It also checks the delta
 * and Insights arithmetic directly. Each UI test seeds users, videos, views, sessions or notices
 * into stub state before start() launches the app, then checks both the screen text and the stub's
 * state or request log.
 */
package com.evrimex.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.evrimex.app.core.network.DayPoint
import com.evrimex.app.feature.home.Insights
import com.evrimex.app.feature.home.delta
import com.evrimex.app.feature.manage.PaymentSettings
import com.evrimex.stub.addNotice
import com.evrimex.stub.addVideo
import com.evrimex.stub.recordViews
import com.evrimex.stub.today
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 7 and 16: the dashboard with insights, the Account page and the device list. */
@RunWith(RobolectricTestRunner::class)
class HomeAccountDevicesTest {
    /**
     * Order 0 makes the stub rule the outer one, so the stub is ready before the Compose rule
     * starts and released after it ends.
     */
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()


    /** Starts the app and signs alice in through the app's own repository. */
    private fun start() {
        ui.launchSignedIn()
    }

    @Test
    fun dashboardAndInsightsFollowTheStoredViews() {
        val alice = stub.state.addUser("alice", "alice@example.com", "secret123")
        val clip = stub.state.addVideo(alice, "Sunset clip")
        stub.state.addVideo(alice, "Still encoding", status = "processing")
        stub.state.recordViews(clip.code, today(), "US", 120, 100) // 100 × $0.004
        // Ten days back falls in the earlier seven-day span, so it sets the comparison but not the
        // current total.
        stub.state.recordViews(clip.code, today().minusDays(10), "DE", 1_200, 1_000) // $4.00, outside 7 days
        start()
        ui.waitForText("$0.40")
        ui.reveal("Sunset clip")
        // 7 days: $0.40 against $4.00 and 100 views against 1,000 in the 7 days before.
        ui.reveal("$0.40  -90% vs the span before")
        ui.reveal("100  -90% vs the span before")
        ui.reveal("30 days")
        ui.onNodeWithText("30 days").performClick()
        // The 30-day span holds both records: 100 + 1,000 = 1,100 valid views.
        ui.reveal("1,100")
        // Choosing 30 days sends a custom range to the stats endpoint.
        assertTrue(stub.server.log.any { it.startsWith("GET /api/mobile/v1/stats?range=custom") })
    }

    @Test
    fun processingVideoIsPolledUntilReady() {
        val alice = stub.state.addUser("alice", "alice@example.com", "secret123")
        stub.state.addVideo(alice, "Fresh upload", status = "processing")
        start()
        ui.reveal("Fresh upload")
        // At least two status requests show the app kept polling until the stub reported the video
        // as ready.
        idleUntil(20_000) { stub.state.videos.single().status == "ready" }
        assertTrue(stub.server.log.count { it == "POST /api/mobile/v1/videos/status" } >= 2)
    }

    @Test
    fun accountShowsReferralAndUnreadAndAnotherDeviceIsSignedOut() {
        val alice = stub.state.addUser("alice", "alice@example.com", "secret123")
        // A second session for another device; the app's own sign-in makes two sessions in all.
        stub.state.openSession(alice, "Pixel 8", "0.8.7 (21)")
        stub.state.addNotice(alice, "Payout sent")
        start()
        ui.onNodeWithText("Account").performClick()
        ui.waitForText("https://videoapp.example/r/alice")
        ui.reveal("Notifications")
        // The unread badge counts the single notice.
        ui.onNodeWithText("1").assertExists()
        ui.reveal("Devices")
        ui.onNodeWithText("Devices").performClick()
        ui.waitForText("Pixel 8")
        assertEquals(2, stub.state.sessions.size)
        // onLast targets the other device's button and onFirst, below, this device's, following
        // the list order on screen.
        ui.onAllNodesWithText("Sign out").onLast().performClick()
        ui.waitUntil(10_000) { !ui.hasNode("Pixel 8") }
        assertEquals(1, stub.state.sessions.size)
        // Signing out this device signs out of the app.
        ui.onAllNodesWithText("Sign out").onFirst().performClick()
        ui.waitForText("Welcome back")
        assertTrue(stub.state.sessions.isEmpty())
    }

    @Test
    fun insightsRules() {
        // delta is the percentage change: (150 − 100) / 100 gives 50; 0 against 0 gives 0; any
        // change from 0 gives null.
        assertEquals(50.0, delta(150, 100)!!, 0.0)
        assertEquals(-50.0, delta(50, 100)!!, 0.0)
        assertEquals(0.0, delta(0, 0)!!, 0.0)
        assertNull(delta(5, 0))
        // RPM is earned per thousand valid views: 2,500,000 / 500 × 1,000 = 5,000,000 micros;
        // valid rate is 500 / 1,000 = 0.5.
        val total = DayPoint("t", views = 500, viewsStarted = 1_000, earnedMicros = 2_500_000)
        val i = Insights(7, emptyList(), total, null, emptyList(), emptyList(), null, PaymentSettings("paypal", null, emptyList(), emptyList()), null)
        assertEquals(5_000_000L, i.rpmMicros)
        assertEquals(0.5, i.validRate, 0.0)
        assertNull(i.earnedDelta)
        assertFalse(i.paymentReady)
        assertTrue(i.copy(settings = null).paymentReady)
        // Zero views give an RPM of 0 instead of a division by zero.
        assertEquals(0L, i.copy(total = total.copy(views = 0)).rpmMicros)
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { StubRule.init() }
    }
}
