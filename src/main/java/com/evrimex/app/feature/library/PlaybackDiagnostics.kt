/*
 * Builds a two-line playback error message: the Media3 error code name, plus any HTTP status found
 * among the causes, then a suggested action chosen first by HTTP status and otherwise by the
 * Media3 error code.
 */
package com.evrimex.app.feature.library

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

/** Turns Media3 failures into a short message with a suggested action. */
object PlaybackDiagnostics {
    fun describe(error: PlaybackException): String {
        // Follows at most 12 links of the cause chain and takes the status of the first
        // invalid-response exception, or null if there is none.
        val httpCode = generateSequence<Throwable>(error) { it.cause }.take(12)
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()?.responseCode
        val action = when {
            httpCode == 401 || httpCode == 403 ->
                "Media access was refused. Retry to renew the signed stream; if repeated, report this code."
            httpCode == 404 ->
                "Stream file was not found. Retry after processing finishes."
            // Covers any status from 500 up; other statuses, such as 400, fall through to the
            // error-code checks.
            httpCode != null && httpCode >= 500 ->
                "Media service is unavailable. Try again shortly."
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                "Device decoder could not open this stream. Report device model and this code."
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Check your connection, then retry."
            else -> "Retry to request a fresh stream. If repeated, report this code and device model."
        }
        val http = httpCode?.let { " · HTTP $it" }.orEmpty()
        return "Media3 ${error.errorCodeName}$http\n$action"
    }
}
