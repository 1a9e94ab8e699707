/*
 * Holds one immutable snapshot of a video screen's state: video, stats, playback source and status
 * flags.
 */
package com.evrimex.app.feature.library

import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.Video
import com.evrimex.app.core.network.VideoStats

/**
 * Defaults mean a fresh load: loading true, nothing fetched yet, range 7d.
 */
data class VideoUi(
    val video: Video? = null,
    val loading: Boolean = true,
    val error: ApiError? = null,
    val range: String = "7d",
    val stats: VideoStats? = null,
    val busy: Boolean = false,
    val deleted: Boolean = false,
    val playerSource: MediaSource? = null,
    val quality: String = "",
    val notice: String? = null,
)
