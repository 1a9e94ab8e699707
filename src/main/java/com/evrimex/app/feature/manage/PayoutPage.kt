/*
 * Holds one page of payout data decoded from JSON: amounts in micros, payout settings, whether a
 * request is allowed, and a list of payouts with a cursor.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults must appear in the JSON for decoding to succeed, while the nullable
 * ones become null when their keys are missing.
 */
@Serializable
data class PayoutPage(
    @SerialName("balance_micros") val balance: Long,
    @SerialName("payable_micros") val payable: Long,
    @SerialName("min_micros") val minimum: Long,
    val method: String? = null,
    val address: String? = null,
    @SerialName("next_pay_day") val nextDay: String,
    @SerialName("can_request") val canRequest: Boolean,
    @SerialName("reason_if_not") val reason: String? = null,
    val items: List<Payout>,
    @SerialName("next_cursor") val nextCursor: String? = null,
)
