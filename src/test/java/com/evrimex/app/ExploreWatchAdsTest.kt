/*
 * Drives MainActivity through an empty Compose rule against the stub server to check the catalogue
 * grid, search, the channel page, the watch page, related-video downloads and banner ads, then
 * tests AdPolicy on its own with injected time sources. StubRule is the outer rule (order 0), so
 * stub state is set up before the Compose rule and released after it. start() seeds alice and
 * bob's three videos, signs in with launchSignedIn and switches tab. Each test then reads results
 * from the screen and from stub.server.log or stub.state.
 */
package com.evrimex.app

import android.app.DownloadManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.evrimex.app.ads.AdPolicy
import com.evrimex.app.feature.explore.WatchViewModel
import com.evrimex.stub.addVideo
import java.time.Instant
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
import org.robolectric.Shadows

/** Jobs 13, 14 and 19: the catalogue, channels, the watch page and the ads. */
@RunWith(RobolectricTestRunner::class)
class ExploreWatchAdsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val ui = createEmptyComposeRule()

    /**
     * Lazy, so each test instance adds a user only when it first touches it, after the rule has
     * prepared the stub.
     */
    private val alice by lazy { stub.state.addUser("alice", "alice@example.com", "secret123") }
    private val bob by lazy { stub.state.addUser("bob", "bob@example.com", "secret123") }

    private fun start(tab: String): ActivityScenario<MainActivity> {
        // Touching alice puts the lazy user into the stub before the app launches.
        alice
        // Two catalogue videos with different creation times, plus a draft kept out of the
        // catalogue that must never appear in Explore.
        stub.state.addVideo(bob, "Cats at play", inCatalog = true, createdAt = Instant.now().minusSeconds(60))
        stub.state.addVideo(bob, "Dogs at the beach", inCatalog = true)
        stub.state.addVideo(bob, "Private draft")
        val scenario = ui.launchSignedIn()
        // onLast picks the last node with the tab's label when that text appears more than once.
        ui.onAllNodesWithText(tab).onLast().performClick()
        return scenario
    }

    @Test
    fun searchNarrowsTheGridAndAChannelHasNoTrending() {
        start("Explore")
        ui.reveal("Dogs at the beach")
        assertFalse(ui.hasNode("Private draft"))
        ui.reveal("Search the catalogue")
        ui.onNode(hasSetTextAction()).performTextInput("cat")
        // The grid has narrowed once the title that does not match "cat" is gone.
        ui.waitUntil(10_000) { !ui.hasNode("Dogs at the beach") }
        ui.reveal("Cats at play")
        ui.onAllNodesWithText("bob").onFirst().performClick()
        // bob owns three videos, but the header counts only his two catalogue videos.
        ui.waitForText("2 videos · 0 views")
        ui.onNodeWithText("Latest").assertExists()
        assertFalse(ui.hasNode("Trending"))
        assertTrue(stub.server.log.any { it.startsWith("GET /api/mobile/v1/channels/bob") })
    }

    @Test
    fun watchPageLoadsThePlayerAndItsHeartbeatCountsAView() {
        val scenario = start("Explore")
        ui.reveal("Dogs at the beach")
        ui.onNodeWithText("Dogs at the beach").performClick()
        ui.reveal("More videos")
        ui.reveal("Cats at play")
        // The video's code comes from stub state so it can be matched against the request path.
        val code = stub.state.videos.first { it.title == "Dogs at the beach" }.code
        assertTrue(stub.server.log.contains("GET /api/mobile/v1/catalog/$code"))
        // A related card's download button downloads that video to the device.
        ui.onNodeWithContentDescription("Download").performClick()
        val cats = stub.state.videos.first { it.title == "Cats at play" }.code
        // The app stores the DownloadManager id under catalog:<code> in the downloads preferences;
        // that key appearing means the request was enqueued.
        idleUntil { app.getSharedPreferences("downloads", 0).contains("catalog:$cats") }
        lateinit var downloads: DownloadManager
        scenario.onActivity { downloads = it.getSystemService(DownloadManager::class.java) }
        // The Robolectric shadow returns the enqueued request for the stored id (-1 if the key
        // were missing), exposing its URI and title.
        val request = Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(app.getSharedPreferences("downloads", 0).getLong("catalog:$cats", -1)))
        assertEquals("https://vz-stub.b-cdn.net/$cats/play_720p.mp4", request.uri.toString())
        // The file title takes the form "uploader - title.mp4".
        assertEquals("bob - Cats at play.mp4", request.title)
        assertFalse(stub.server.log.contains("GET /api/mobile/v1/catalog/$cats")) // its watch page did not open
        // The player's tracker sends through the view model; a tick past 30 s counts one valid view.
        val vm = WatchViewModel(app.container.api, app.container.tokens.read()!!.sessionId, code)
        idleUntil { vm.ui.value.video != null }
        runBlocking { vm.heartbeat(vm.ui.value.video!!.tracking.token!!, "tick", 31.0) }
        assertEquals(1, stub.state.views.single { it.code == code }.valid)
    }

    @Test
    fun bannerOnExploreAndTheRewardedBreakHidesIt() {
        start("Explore")
        // Waits for the banner's label on Explore before going to the optional ad on the Account
        // page.
        ui.waitForText("Iklan")
        ui.onNodeWithText("Account").performClick()
        ui.reveal("Siapkan iklan opsional")
        ui.onNodeWithText("Siapkan iklan opsional").performClick()
        ui.reveal("Tonton iklan opsional untuk jeda 30 menit")
        ui.onNodeWithText("Tonton iklan opsional untuk jeda 30 menit").performClick()
        ui.reveal("Jeda iklan aktif")
        // After the rewarded ad, the policy reports the break and Explore shows no banner.
        assertTrue(app.container.ads.policy.rewarded)
        ui.onAllNodesWithText("Explore").onLast().performClick()
        ui.reveal("Dogs at the beach")
        assertFalse(ui.hasNode("Iklan"))
    }

    @Test
    fun premiumAccountsSeeNoAds() {
        alice.premiumUntil = Instant.now().plusSeconds(86_400) // only a test may make an account premium
        start("Explore")
        ui.reveal("Dogs at the beach")
        assertFalse(ui.hasNode("Iklan"))
        assertTrue(app.container.ads.policy.premium)
    }

    @Test
    fun adPolicyRules() {
        // wall is the wall clock the policy reads; it is a var so the test can move time forward.
        var wall = 1_000_000L
        var saved = -1L
        // The first time source always returns 0 here, the second reads wall, 0L is the saved
        // break end, and the last lambda receives each new break end to persist.
        val p = AdPolicy({ 0L }, { wall }, 0L) { saved = it }
        // Nothing may load until consent, eligibility and resumed are all set.
        assertFalse(p.mayLoad)
        p.consent = true; p.eligible = true; p.resumed = true
        assertTrue(p.bannerAllowed)
        // transition records a section change, which allows one interstitial; the banner stays
        // hidden while it shows.
        p.transition()
        assertTrue(p.beginInterstitial())
        assertFalse(p.bannerAllowed)
        assertNull(p.beginReward()) // one full-screen ad at a time
        p.finish()
        assertFalse(p.beginInterstitial()) // no new section change since
        val grant = p.beginReward()!!
        // A grant can be earned only once; earning it a second time returns false.
        assertTrue(p.earn(grant))
        assertFalse(p.earn(grant))
        // The break end is saved as wall plus 30 minutes: 1,000,000 + 1,800,000 = 2,800,000 ms.
        assertEquals(wall + 30 * 60_000L, saved)
        p.finish()
        // While the break lasts, nothing loads and no banner is allowed.
        assertTrue(p.rewarded && !p.mayLoad && !p.bannerAllowed)
        // The break survives a restart through the saved value, and ends after 30 minutes.
        val restarted = AdPolicy({ 0L }, { wall }, saved) {}
        assertTrue(restarted.rewarded)
        // wall now equals the saved end of 2,800,000 exactly, and the break is already over, so
        // the end time itself is not covered.
        wall += 30 * 60_000L
        assertFalse(restarted.rewarded)
        // App-open: only after a return from the background, not after an external entry, not when stale.
        restarted.consent = true; restarted.eligible = true; restarted.resumed = true
        // beginOpen refuses without an earlier background.
        assertFalse(restarted.beginOpen(0L))
        restarted.background()
        restarted.externalFlow()
        // An external flow between going to the background and returning cancels the app-open ad.
        assertFalse(restarted.beginOpen(0L))
        restarted.background()
        assertTrue(restarted.beginOpen(0L))
        restarted.finish()
        restarted.premium = true
        restarted.background()
        // Premium blocks the app-open ad even after a plain return from the background.
        assertFalse(restarted.beginOpen(0L))
    }

    companion object {
        @JvmStatic @BeforeClass fun server() { StubRule.init() }
    }
}
