/* Stand-in for the Mobile Ads SDK's rewarded ad; see com/google/android/gms/ads/Ads.kt. */
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenAd
import com.google.android.gms.ads.deliver

class RewardItem(val type: String, val amount: Int)

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

/** Watched to the end the moment it is shown: the reward is granted, then the ad closes. */
class RewardedAd private constructor(unit: String) : FullScreenAd(unit) {
    fun show(activity: Activity, listener: OnUserEarnedRewardListener) {
        present(activity)
        listener.onUserEarnedReward(RewardItem("break", 1))
    }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: RewardedAdLoadCallback) =
            deliver(callback, RewardedAd(adUnitId))
    }
}

abstract class RewardedAdLoadCallback : AdLoadCallback<RewardedAd>()
