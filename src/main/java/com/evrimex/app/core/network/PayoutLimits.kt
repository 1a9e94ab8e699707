/*
 * Serializable payout limit carrying one minimum value, read from key min_micros.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PayoutLimits(
    @SerialName("min_micros") val minMicros: Long
)
