/*
 * Holds a referral summary read through kotlinx.serialization, with one ReferralPerson for each
 * entry in items; JSON key total_micros fills total.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Referral(
    val link: String,
    val percent: Double,
    val count: Int,
    @SerialName("total_micros") val total: Long,
    val items: List<ReferralPerson>,
)
