/*
 * Coordinates consent, SDK start-up, and the loading and showing of interstitial, app-open and
 * rewarded ads around the activity and process lifecycle. launch() requests a consent update, and
 * complete() then either starts MobileAds or discards ads. Once started, prepare() and
 * prepareReward() load ads, and sectionTransition(), maybeOpen() and watch() show them. Decisions
 * consult flags held in AdPolicy, and each state change bumps revision so observers re-read the
 * getters. Loads capture generation, so invalidate() makes any load still in flight drop its
 * result.
 */
package com.evrimex.app.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.SystemClock.elapsedRealtime
import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.lang.ref.WeakReference
import kotlinx.coroutines.flow.MutableStateFlow

class AdCoordinator(context: Context) : DefaultLifecycleObserver {
    /**
     * Minimum gap in milliseconds between two prepare() load rounds.
     */
    companion object { private const val retry = 60_000L }
    private val app = context.applicationContext
    private val prefs = app.getSharedPreferences("local-ad-break", Context.MODE_PRIVATE)
    /**
     * The policy is seeded with the stored "until" value, and its callback writes each new value
     * back under the same key, so the value survives restarts.
     */
    val policy = AdPolicy(SystemClock::elapsedRealtime, System::currentTimeMillis, prefs.getLong("until", 0)) { longValue -> prefs.edit { putLong("until", longValue) } }
    /**
     * Incremented by changed() so collectors know to re-read the derived properties.
     */
    val revision = MutableStateFlow(0)
    val message = MutableStateFlow("")
    private val consent = UserMessagingPlatform.getConsentInformation(app)
    /**
     * Held weakly so the process-lifetime coordinator does not keep a finished activity alive.
     */
    private var activity: WeakReference<Activity> = WeakReference(null)
    private var initialized = false
    private var initializing = false
    private var launchRequested = false
    // Bumped whenever loaded ads must be discarded; loads started under an older value are ignored.
    private var generation = 0
    private var interstitial: InterstitialAd? = null
    private var open: AppOpenAd? = null
    /**
     * Elapsed-time stamp of when the app-open ad loaded, used by maybeOpen to judge its age.
     */
    private var openAt = 0L
    private var reward: RewardedAd? = null
    private var iLoading = false
    private var oLoading = false
    private var rLoading = false
    /**
     * Starting at minus retry lets the first prepare() pass the throttle, because
     * elapsedRealtime() is never negative.
     */
    private var lastAttempt = -retry
    /**
     * Launch count from earlier runs, clamped to 0..3.
     */
    private val priorLaunches = prefs.getInt("launches", 0).coerceIn(0, 3)
    /**
     * True only from the third launch on, after two prior launches; app-open ads are loaded and
     * shown only then.
     */
    private val openExperienced = priorLaunches >= 2

    /**
     * Process-wide observation makes onStart and onStop fire when the whole app enters or leaves
     * the foreground.
     */
    init { ProcessLifecycleOwner.get().lifecycle.addObserver(this) }

    val privacyRequired: Boolean get() = consent.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    val bannerAllowed: Boolean get() = initialized && policy.bannerAllowed && consent.canRequestAds()
    val rewardReady: Boolean get() = reward != null && policy.mayLoad && initialized

    private fun changed() { revision.value += 1 }
    fun attach(next: Activity) { activity = WeakReference(next) }
    /**
     * Clears only when the held activity is the one leaving, so a newer activity that attached
     * first is kept.
     */
    fun detach(previous: Activity) { if (activity.get() === previous) activity.clear() }

    /**
     * Marks the policy resumed before maybeOpen so its checks see that state, then tops up loads.
     */
    fun resume(next: Activity) {
        attach(next); policy.resumed = true; changed(); maybeOpen(next); prepare()
    }
    fun pause() { policy.resumed = false; changed() }
    override fun onStart(owner: LifecycleOwner) {
        policy.foreground(); changed()
        // On return to the foreground, tries the app-open ad only on a resumed activity that is
        // still alive.
        activity.get()?.takeIf { policy.resumed && !it.isFinishing && !it.isDestroyed }?.let(::maybeOpen)
    }
    override fun onStop(owner: LifecycleOwner) { policy.background(); changed() }

    fun screen(explore: Boolean, premium: Boolean) {
        policy.eligible = explore; policy.premium = premium
        // Leaving the eligible screen cancels any pending app-open, while entering it triggers a
        // load round.
        if (!explore) policy.cancelOpen(); changed(); if (explore) prepare()
    }

    fun launch(next: Activity) {
        // Only the first call counts the launch and asks for consent; later calls just update the
        // held activity.
        attach(next); if (launchRequested) return
        launchRequested = true
        // Stores the count capped at 3, so 3 prior launches store 3 again.
        prefs.edit { putInt("launches", (priorLaunches + 1).coerceAtMost(3)) }
        policy.privacyBusy = true; changed()
        consent.requestConsentInfoUpdate(next, ConsentRequestParameters.Builder().build(), {
            // If the activity went away during the request, the form is skipped; success, failure
            // and form dismissal all end in complete().
            val current = activity.get(); if (current == null || current.isFinishing || current.isDestroyed) complete() else UserMessagingPlatform.loadAndShowConsentFormIfRequired(current) { complete() }
        }, { complete() })
    }
    /**
     * Without consent, held ads and in-flight loads are discarded through invalidate().
     */
    private fun complete() { policy.privacyBusy = false; policy.consent = consent.canRequestAds(); changed(); if (policy.consent) initialize() else invalidate() }
    fun privacy(next: Activity) {
        // Ignored when no privacy form applies, a full-screen ad is up, or another consent flow is
        // running.
        if (!privacyRequired || policy.fullscreen || policy.privacyBusy) return
        // Drops all ads before the form opens, so an ad loaded under the old consent cannot be
        // shown.
        policy.privacyBusy = true; policy.cancelOpen(); invalidate(); changed()
        UserMessagingPlatform.showPrivacyOptionsForm(next) { complete() }
    }
    /**
     * Bumping generation makes each in-flight load callback fail its tab check.
     */
    private fun invalidate() { generation += 1; interstitial = null; open = null; reward = null; changed() }

    private fun initialize() {
        // After start-up, later calls just load; calls while starting, without consent, or during
        // a consent flow are ignored.
        if (initialized) { prepare(); return }; if (initializing || !consent.canRequestAds() || policy.privacyBusy) return
        initializing = true
        // The completion is posted to the main looper so the flags and ads are only touched on the
        // main thread.
        MobileAds.initialize(app) { Handler(Looper.getMainLooper()).post { initializing = false; initialized = true; changed(); prepare() } }
    }

    fun prepare() {
        // Throttled to one round per 60 s: at 30 000 ms after lastAttempt nothing loads, so a
        // failed load is retried a minute later at the earliest.
        if (!initialized || !policy.mayLoad || !policy.eligible || !consent.canRequestAds() || (elapsedRealtime() - lastAttempt) < retry) return
        // tab snapshots generation for the callbacks below.
        lastAttempt = elapsedRealtime(); val tab = generation
        if (policy.eligible && interstitial == null && !iLoading) {
            iLoading = true
            InterstitialAd.load(app, AdIds.interstitial, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                // Keeps the ad only if no invalidate() happened and the policy's consent, rewarded
                // and premium flags still allow it.
                override fun onAdLoaded(ad: InterstitialAd) { iLoading = false; if (tab == generation && policy.consent && !policy.rewarded && !policy.premium) interstitial = ad; changed() }
                override fun onAdFailedToLoad(error: LoadAdError) { iLoading = false; changed() }
            })
        }
        if (openExperienced && policy.eligible && open == null && !oLoading) {
            oLoading = true
            AppOpenAd.load(app, AdIds.open, AdRequest.Builder().build(), object : AppOpenAd.AppOpenAdLoadCallback() {
                // Records openAt alongside the ad so maybeOpen can age it.
                override fun onAdLoaded(ad: AppOpenAd) { oLoading = false; if (tab == generation && policy.consent && !policy.rewarded && !policy.premium) { open = ad; openAt = elapsedRealtime() }; changed() }
                override fun onAdFailedToLoad(error: LoadAdError) { oLoading = false; changed() }
            })
        }
    }

    fun prepareReward() {
        // Unlike prepare, this is not throttled by retry and does not need the eligible screen.
        if (!initialized || !policy.mayLoad || !consent.canRequestAds() || reward != null || rLoading) return
        rLoading = true; val tab = generation; message.value = "Menyiapkan iklan opsional. Fitur lain tetap tersedia."
        RewardedAd.load(app, AdIds.reward, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            // A stale or disallowed result clears the message instead of announcing a ready ad.
            override fun onAdLoaded(ad: RewardedAd) { rLoading = false; if (tab == generation && policy.consent && !policy.rewarded && !policy.premium) { reward = ad; message.value = "Iklan siap. Pilih Tonton untuk mulai." } else message.value = ""; changed() }
            override fun onAdFailedToLoad(error: LoadAdError) { rLoading = false; message.value = "Iklan belum tersedia. Coba lagi nanti; semua fitur tetap tersedia."; changed() }
        })
    }

    fun sectionTransition(next: Activity) {
        if (next.isFinishing || next.isDestroyed) return
        // Cancels any pending app-open first and clears the field before show so the ad is used
        // once; if show throws, policy.finish() runs as on dismissal.
        policy.cancelOpen(); policy.transition(); interstitial?.let { ad ->
            if (consent.canRequestAds() && policy.beginInterstitial()) { interstitial = null; ad.fullScreenContentCallback = callback(); changed(); try { ad.show(next) } catch (_: IllegalStateException) { policy.finish(); changed() } }
        }
        // A new load round follows, still subject to the one-minute throttle.
        prepare()
    }
    private fun maybeOpen(next: Activity) {
        // Before the third launch, or on a dead activity, any pending open is cancelled.
        if (!openExperienced || next.isFinishing || next.isDestroyed) { policy.cancelOpen(); return }
        val ad = open ?: run { policy.cancelOpen(); return }
        // beginOpen receives the load time; if it refuses, an ad at least OPEN_MAX_AGE_MS old is
        // dropped so a fresh one can load.
        if (consent.canRequestAds() && policy.beginOpen(openAt)) { open = null; ad.fullScreenContentCallback = callback(); changed(); try { ad.show(next) } catch (_: IllegalStateException) { policy.finish(); changed() } }
        else if ((elapsedRealtime() - openAt) >= AdPolicy.OPEN_MAX_AGE_MS) { open = null }
    }
    /**
     * Shared by every full-screen ad: both dismissal and show failure call policy.finish().
     */
    private fun callback() = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() { policy.finish(); changed() }
        override fun onAdFailedToShowFullScreenContent(error: AdError) { policy.finish(); changed() }
    }
    fun watch(next: Activity) {
        if (next.isFinishing || next.isDestroyed) return
        val ad = reward ?: return; if (!consent.canRequestAds()) return
        // beginReward yields a grant or null; the ad is cleared before show so it is used once.
        val grant = policy.beginReward() ?: return; reward = null; ad.fullScreenContentCallback = callback(); changed()
        // The earned callback hands the grant to earn(); on success, all held ads are discarded
        // and the break message is set.
        try { ad.show(next) { if (policy.earn(grant)) { invalidate(); message.value = "Jeda iklan dalam aplikasi aktif selama 30 menit. Bukan saldo atau Premium."; changed() } } } catch (_: IllegalStateException) { policy.finish(); changed() }
    }
}
