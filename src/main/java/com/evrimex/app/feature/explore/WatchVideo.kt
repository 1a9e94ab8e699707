/*
 * Holds one video decoded with kotlinx.serialization, together with its stream, tracking data and
 * related catalog videos.
 */
package com.evrimex.app.feature.explore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if a property without a default is missing; properties with defaults may be
 * absent, and SerialName maps snake_case keys.
 */
@Serializable
data class WatchVideo(
    val code: String,
    val title: String,
    val length: Int? = null,
    val views: Int = 0,
    @SerialName("uploaded_at") val uploadedAt: String,
    val thumbnail: String,
    val channel: String? = null,
    @SerialName("page_url") val pageUrl: String,
    val description: String? = null,
    val stream: WatchStream,
    val qualities: List<String> = emptyList(),
    @SerialName("ad_free") val adFree: Boolean = false,
    val tracking: WatchTracking = WatchTracking(),
    val related: List<CatalogVideo> = emptyList(),
)
