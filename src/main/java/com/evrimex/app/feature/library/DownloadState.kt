/*
 * Snapshot of a download's status, bytes so far, total (default -1) and reason.
 */
package com.evrimex.app.feature.library

data class DownloadState(
    val status: Int = 0,
    val bytes: Long = 0,
    val total: Long = -1,
    val reason: Int = 0,
)
