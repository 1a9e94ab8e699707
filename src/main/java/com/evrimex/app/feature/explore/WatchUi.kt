/*
 * Bundles an optional video, media source and API error with a quality string and loading and busy
 * flags into one immutable value.
 */
package com.evrimex.app.feature.explore

import com.evrimex.app.core.network.ApiError
import com.evrimex.app.feature.library.MediaSource

/**
 * A new instance starts with loading true, quality empty and every other field null or false.
 */
data class WatchUi(
    val video: WatchVideo? = null,
    val source: MediaSource? = null,
    val quality: String = "",
    val loading: Boolean = true,
    val error: ApiError? = null,
    val busy: Boolean = false,
)
