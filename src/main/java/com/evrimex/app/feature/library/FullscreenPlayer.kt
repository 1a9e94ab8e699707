package com.evrimex.app.feature.library

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.exoplayer.ExoPlayer

/**
 * Transient single-slot handoff to the fullscreen player activity. Launch extras are Parcelable snapshots, so the already-prepared file-library [ExoPlayer]
 * rides in here instead (same process).
 */
object FullscreenPlayer {
    /**
     * Compose state, so UI reading the slot recomposes when it is set or cleared.
     */
    var player by mutableStateOf<ExoPlayer?>(null)
        private set

    /** Hand [p] to the fullscreen player and launch its activity. */
    fun enter(context: Context, p: ExoPlayer) {
        // Set before launching so the activity finds the player when it starts; a second call
        // replaces the slot without releasing the earlier player.
        player = p
        context.startActivity(Intent(context, FullscreenPlayerActivity::class.java))
    }

    /** Clear when leaving fullscreen; it is the caller's job to release the player. */
    fun exit() { player = null }
}
