package com.evrimex.app.ads

/**
 * When ads may load and show. Ads appear only while the app is resumed on an eligible screen, with
 * consent given, never for premium accounts nor during a rewarded break, and one full-screen ad at
 * a time. A watched rewarded ad starts a 30-minute break, kept in [until] (wall-clock millis) and
 * saved through [save] so that it survives a restart.
 */
class AdPolicy(
    private val elapsed: () -> Long,
    private val wall: () -> Long,
    until: Long,
    private val save: (Long) -> Unit,
) {
    companion object {
        const val BREAK_MS = 30 * 60_000L
        /** An app-open ad older than this is not shown. */
        const val OPEN_MAX_AGE_MS = 14_400_000L
    }

    var until: Long = until
        private set

    /** The current screen may carry ads. */
    var eligible = false
    var premium = false
    var resumed = false
    /** Consent allows ad requests. */
    var consent = false
    /** The consent or privacy form is being handled. */
    var privacyBusy = false

    /** A full-screen ad is on screen. */
    var fullscreen = false
        private set

    /** The app went to the background and may greet the return with an app-open ad. */
    private var openPending = false
    /** A section change happened since the last interstitial. */
    private var transitionPending = false
    /** The rewarded ad now showing, until its reward is earned or it closes. */
    private var grant = 0L
    private var grants = 0L

    /** A rewarded break is running: at most 30 minutes from the reward, whatever the clock did. */
    val rewarded: Boolean
        get() {
            val left = until - wall()
            return left > 0 && left <= BREAK_MS
        }

    val mayLoad: Boolean get() = consent && !premium && !rewarded && !privacyBusy

    val bannerAllowed: Boolean get() = mayLoad && eligible && resumed && !fullscreen

    fun foreground() {}

    fun background() {
        if (!fullscreen) openPending = true
    }

    /** The app was entered from outside (a share or a link): that return gets no app-open ad. */
    fun externalFlow() {
        openPending = false
    }

    fun transition() {
        transitionPending = true
    }

    fun cancelOpen() {
        openPending = false
    }

    private fun mayShow(): Boolean = !fullscreen && resumed && mayLoad

    fun beginInterstitial(): Boolean {
        if (!transitionPending || !mayShow()) return false
        transitionPending = false
        fullscreen = true
        return true
    }

    /** [loadedAt] is the elapsed-time stamp of the app-open ad's load. */
    fun beginOpen(loadedAt: Long): Boolean {
        if (!openPending || !eligible || !mayShow() || elapsed() - loadedAt >= OPEN_MAX_AGE_MS) return false
        openPending = false
        fullscreen = true
        return true
    }

    /** Starts a rewarded ad; the returned grant is handed to [earn] when the reward arrives. */
    fun beginReward(): Long? {
        if (!mayShow()) return null
        fullscreen = true
        grant = ++grants
        return grant
    }

    /** Starts the break for the rewarded ad now showing; false for a stale or repeated grant. */
    fun earn(grant: Long): Boolean {
        if (grant == 0L || grant != this.grant) return false
        this.grant = 0L
        until = wall() + BREAK_MS
        save(until)
        return true
    }

    /** The full-screen ad closed or failed to show. */
    fun finish() {
        fullscreen = false
    }
}
