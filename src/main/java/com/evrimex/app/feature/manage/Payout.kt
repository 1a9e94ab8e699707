package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One payout request. [txRef] and [note] are nullable and default to null when absent. */
@Serializable
data class Payout(
    val id: String,
    @SerialName("amount_micros") val amount: Long,
    val method: String,
    val address: String,
    val status: String,
    @SerialName("pay_day") val payDay: String,
    @SerialName("tx_ref") val txRef: String? = null,
    val note: String? = null,
    @SerialName("created_at") val created: String,
)
