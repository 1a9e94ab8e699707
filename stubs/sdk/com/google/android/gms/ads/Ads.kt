/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), whose public API artifact is not
 * served here. Only the members the app calls exist. Ads are not fetched from anywhere: a load
 * succeeds at once on the main thread, a full-screen ad "shows" by closing straight away (granting
 * the reward for a rewarded ad), and the banner is a plain labelled box.
 */
package com.google.android.gms.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.TextView

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete() }
    }

    fun interface OnInitializationCompleteListener {
        fun onInitializationComplete()
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}

/** Base of the stand-in's full-screen ads: showing one opens nothing and reports it dismissed. */
abstract class FullScreenAd(val adUnitId: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    /** How many times this ad was shown. */
    var shown = 0
        private set

    protected fun present(activity: Activity) {
        check(!activity.isFinishing) { "The activity is finishing." }
        shown++
        Handler(Looper.getMainLooper()).post { fullScreenContentCallback?.onAdDismissedFullScreenContent() }
    }
}

abstract class AdLoadCallback<T> {
    open fun onAdLoaded(ad: T) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

internal fun <T> deliver(callback: AdLoadCallback<T>, ad: T) {
    Handler(Looper.getMainLooper()).post { callback.onAdLoaded(ad) }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        @JvmStatic
        fun getLargeAnchoredAdaptiveBannerAdSize(context: Context, width: Int): AdSize = AdSize(width, maxOf(50, width / 6))
    }
}

/** The banner: a box that says it is an ad once a request was loaded into it. */
class AdView(context: Context) : TextView(context) {
    var adUnitId: String = ""
    private var size: AdSize? = null
    var loaded = false
        private set

    init {
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(40, 44, 70))
        setTextColor(Color.WHITE)
    }

    fun setAdSize(adSize: AdSize) {
        size = adSize
        minHeight = (adSize.height * resources.displayMetrics.density).toInt()
    }

    fun loadAd(request: AdRequest) {
        loaded = true
        text = "Ad"
    }

    fun pause() {}

    fun destroy() {
        loaded = false
    }
}
