/*
 * Serializable upload states, which kotlinx encodes by their constant names.
 */
package com.evrimex.app.feature.upload

import kotlinx.serialization.Serializable

@Serializable
enum class UploadState {
    QUEUED,
    UPLOADING,
    PAUSED,
    DONE,
    FAILED,
}
