/* Stand-in for the Mobile Ads SDK's app-open ad; see com/google/android/gms/ads/Ads.kt. */
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.deliver

class AppOpenAd private constructor(unit: String) : FullScreenAd(unit) {
    fun show(activity: Activity) = present(activity)

    abstract class AppOpenAdLoadCallback : AdLoadCallback<AppOpenAd>()

    companion object {
        // Context and request are ignored, unlike the SDK, which sends the request.
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) =
            deliver(callback, AppOpenAd(adUnitId))
    }
}
