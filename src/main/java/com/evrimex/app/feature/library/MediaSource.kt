/*
 * Serializable record describing where to fetch media: URL, MIME type, expiry text, default file
 * name and optional request headers.
 */
package com.evrimex.app.feature.library

import kotlinx.serialization.Serializable

@Serializable
data class MediaSource(
    val url: String,
    val mimeType: String,
    val expiresAt: String,
    val fileName: String = "video.mp4",
    val headers: Map<String, String> = emptyMap(),
)
