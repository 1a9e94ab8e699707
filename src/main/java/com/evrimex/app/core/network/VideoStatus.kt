/*
 * Serializable snapshot of a video's processing state; defaults let absent JSON fields decode.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class VideoStatus(
    val code: String,
    val status: String,
    val progress: Int = 0,
    val playable: Boolean = false,
    val resolutions: List<String> = emptyList(),
    val length: Int? = null,
    val error: String? = null,
    val thumbnail: String? = null
) {
    /**
     * True on either terminal status, success or failure; any other status string counts as
     * unfinished.
     */
    val finished: Boolean
        get() = status == "ready" || status == "failed"
}
