/*
 * Decodes one page of videos; a missing next_cursor becomes null, while items and total must be
 * present.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VideoPage(
    val items: List<Video>,
    @SerialName("next_cursor") val nextCursor: String? = null,
    val total: Int,
)
