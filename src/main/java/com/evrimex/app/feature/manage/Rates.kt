/*
 * Serializable rate table holding the RateTier list plus a minimum payout read from
 * min_payout_micros; both keys must be present to decode.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Rates(
    val tiers: List<RateTier>,
    @SerialName("min_payout_micros") val minPayout: Long,
)
