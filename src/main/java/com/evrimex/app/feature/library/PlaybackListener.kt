/*
 * Turns play-state changes into tracker events sent on the given scope, while buffering and error
 * callbacks update the Compose-observed playback state.
 */
package com.evrimex.app.feature.library

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Forwards ExoPlayer events to the tracker and to the playback state. */
internal class PlaybackListener(
    private val tracker: PlayTracker?,
    private val player: ExoPlayer?,
    private val scope: CoroutineScope,
    private val state: PlaybackState,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val tracker = tracker ?: return
        val player = player ?: return
        val position = player.currentPosition / 1000.0
        // A stop at the end reports "ended"; any other stop, including buffering or an error,
        // reports "pause".
        val event = when {
            isPlaying -> "play"
            player.playbackState == Player.STATE_ENDED -> "ended"
            else -> "pause"
        }
        scope.launch { tracker.send(event, position) }
    }

    /**
     * Any other state, such as ready or ended, clears the flag.
     */
    override fun onPlaybackStateChanged(s: Int) { state.buffering = s == Player.STATE_BUFFERING }

    override fun onPlayerError(error: PlaybackException) {
        state.failed = true
        state.buffering = false
        state.diagnostic = PlaybackDiagnostics.describe(error)
    }
}
