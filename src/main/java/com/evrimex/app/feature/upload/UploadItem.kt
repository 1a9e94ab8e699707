package com.evrimex.app.feature.upload

import com.evrimex.app.core.network.TusCredentials
import kotlinx.serialization.Serializable

/**
 * One upload, serializable together with its tus credentials and upload URL.
 */
@Serializable
data class UploadItem(
    val id: String,
    val userId: String = "",
    val sessionId: String = "",
    val uri: String,                // source URI
    val name: String,               // file name
    val size: Long,
    val mime: String,
    val title: String,
    val folderId: String? = null,
    val state: UploadState = UploadState.QUEUED,
    val code: String? = null,
    val credentials: TusCredentials? = null,
    val tusUrl: String? = null,     // tus upload location
    val sent: Long = 0L,            // bytes sent so far
    val error: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /**
     * Fraction of bytes sent, clamped to 0..1 so a sent count above size shows 1. A size of zero
     * or less gives 0 instead of dividing by it. Example: 512 of 2048 gives 0.25.
     */
    val progress: Float get() = if (size > 0) (sent.toFloat() / size).coerceIn(0f, 1f) else 0f

    /** True while the upload is queued or uploading. */
    val active: Boolean get() = state == UploadState.QUEUED || state == UploadState.UPLOADING
}
