/*
 * Describes one referred user; the JSON keys joined_at and earned_micros fill the shorter
 * properties joined and earned.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReferralPerson(
    val username: String,
    @SerialName("joined_at") val joined: String,
    @SerialName("earned_micros") val earned: Long,
)
