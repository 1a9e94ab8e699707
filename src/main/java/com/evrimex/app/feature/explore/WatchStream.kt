/*
 * Holds a stream URL with its MIME type and expiry, deserialized from snake_case JSON keys.
 */
package com.evrimex.app.feature.explore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WatchStream(
    val url: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("expires_at") val expiresAt: String,
)
