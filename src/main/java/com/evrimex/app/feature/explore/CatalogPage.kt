/*
 * Serializable page of catalog videos with its page number and next-page flag; username, videos
 * and views default to null when absent.
 */
package com.evrimex.app.feature.explore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CatalogPage(
    val items: List<CatalogVideo>,
    val page: Int,
    @SerialName("has_next") val hasNext: Boolean,
    val username: String? = null,
    val videos: Int? = null,
    @SerialName("views") val channelViews: Int? = null,
)
