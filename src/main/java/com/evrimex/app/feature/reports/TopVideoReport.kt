/*
 * Decodes one top-video report row from JSON, with the earned_micros key mapped to earnedMicros.
 */
package com.evrimex.app.feature.reports

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TopVideoReport(
    val code: String,
    val title: String,
    val views: Int,
    @SerialName("earned_micros") val earnedMicros: Long,
    val reversed: Boolean,
) {
    /**
     * A reversed row nets 0 regardless of earnedMicros.
     */
    val netMicros: Long get() = if (reversed) 0L else earnedMicros
}
