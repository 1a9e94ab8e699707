/*
 * Serializable settings pairing an optional token with an interval in seconds, read from JSON key
 * "interval_sec" and defaulting to 15.
 */
package com.evrimex.app.feature.explore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchTracking(
    val token: String? = null,
    @SerialName("interval_sec") val intervalSec: Int = 15,
)
