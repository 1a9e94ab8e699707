/*
 * Holds upload limits decoded by kotlinx.serialization, mapping the snake_case keys max_bytes and
 * caption_max_bytes onto maxBytes and captionMaxBytes.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadLimits(
    @SerialName("max_bytes") val maxBytes: Long,
    val extensions: List<String>,
    @SerialName("caption_max_bytes") val captionMaxBytes: Long,
)
