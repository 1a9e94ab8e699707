package com.evrimex.app.feature.reports

import com.evrimex.app.core.network.DayPoint
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Report statistics: per-day points, their total, the settled-through
 * marker and the reversed amount.
 */
@Serializable
data class ReportStats(
    val days: List<DayPoint>,
    val total: DayPoint,
    @SerialName("settled_through") val settledThrough: String,
    @SerialName("reversed_micros") val reversedMicros: Long,
) {
    /** Earnings of the range less what was reversed in it. */
    val netMicros: Long get() = total.earnedMicros - reversedMicros
}
