package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A takedown notice filed against a title.
 */
@Serializable
data class Takedown(
    @SerialName("report_id") val id: String,
    val code: String,
    val title: String,
    val kind: String,
    val claimant: String,
    val state: String,
    @SerialName("taken_down_at") val taken: String? = null,
    @SerialName("delete_after") val deleteAfter: String? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
)
