/*
 * Ad unit identifier strings passed to each banner and full-screen load.
 */
package com.evrimex.app.ads

object AdIds {
    val banner = "YOUR_BANNER_AD_UNIT_ID"
    val interstitial = "YOUR_INTERSTITIAL_AD_UNIT_ID"
    val open = "YOUR_APP_OPEN_AD_UNIT_ID"
    val reward = "YOUR_REWARDED_AD_UNIT_ID"
}
