/*
 * Decodes per-day points plus a total point and a reversed flag, all required.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VideoStats(
    val days: List<DayPoint>,
    val total: DayPoint,
    val reversed: Boolean,
)
