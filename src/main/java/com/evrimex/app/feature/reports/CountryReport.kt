package com.evrimex.app.feature.reports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the per-country report: view counts and earnings for a
 * single country code.
 */
@Serializable
data class CountryReport(
    val country: String,
    val views: Int,
    @SerialName("views_started") val viewsStarted: Int,
    @SerialName("earned_micros") val earnedMicros: Long,
) {
    /** Reversals are not broken down by country, so a country's net is what it earned. */
    val netMicros: Long get() = earnedMicros
}
