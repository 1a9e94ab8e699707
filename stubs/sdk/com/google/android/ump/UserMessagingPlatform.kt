/*
 * Stand-in for Google's User Messaging Platform (com.google.android.ump), the consent SDK, which is
 * not served here. Only the members the app calls exist. No form is shown: an info update records
 * that consent was asked, after which ads may be requested; privacy options are reported as
 * required so that their entry point can be reached, and showing them changes nothing.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    @Volatile private var updated = false

    val privacyOptionsRequirementStatus: PrivacyOptionsRequirementStatus
        get() = if (updated) PrivacyOptionsRequirementStatus.REQUIRED else PrivacyOptionsRequirementStatus.UNKNOWN

    fun canRequestAds(): Boolean = updated

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener,
    ) {
        Handler(Looper.getMainLooper()).post {
            updated = true
            onSuccess.onConsentInfoUpdateSuccess()
        }
    }
}

fun interface ConsentFormOnConsentFormDismissedListener {
    fun onConsentFormDismissed(error: FormError?)
}

object UserMessagingPlatform {
    private val info = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = info

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(activity: Activity, listener: ConsentFormOnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentFormOnConsentFormDismissedListener) {
        Handler(Looper.getMainLooper()).post { listener.onConsentFormDismissed(null) }
    }
}
