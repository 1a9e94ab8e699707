package com.evrimex.app.feature.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

/** Holds the player and its buffering, failure and diagnostic state. */
class PlaybackState(val player: ExoPlayer?, val valid: Boolean) {
    /**
     * Starts as buffering and not failed; the diagnostic stays empty until an error occurs.
     */
    var buffering by mutableStateOf(true); var failed by mutableStateOf(false); var diagnostic by mutableStateOf("")
}
