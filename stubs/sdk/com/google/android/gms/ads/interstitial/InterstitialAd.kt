/* Stand-in for the Mobile Ads SDK's interstitial ad; see com/google/android/gms/ads/Ads.kt. */
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.deliver

class InterstitialAd private constructor(unit: String) : FullScreenAd(unit) {
    fun show(activity: Activity) = present(activity)

    companion object {
        // Context and request are ignored, unlike the SDK, which sends the request.
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) =
            deliver(callback, InterstitialAd(adUnitId))
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
