/*
 * One serializable rate tier, pairing a tier number and its usd_per_10k price with a list of
 * country strings; every field is required.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RateTier(
    val tier: Int,
    @SerialName("usd_per_10k") val usdPer10k: Double,
    val countries: List<String>,
)
