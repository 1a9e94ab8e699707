package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One UTC day (or a span's total): valid views, started views and earnings in micros. */
@Serializable
data class DayPoint(
    val day: String,
    val views: Int,
    @SerialName("views_started") val viewsStarted: Int,
    @SerialName("earned_micros") val earnedMicros: Long,
)
