/*
 * Tears down a composable's player on disposal: it records the last position, detaches the
 * lifecycle observer and the event listener, then releases the player.
 */
package com.evrimex.app.feature.library

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.exoplayer.ExoPlayer

internal class PlaybackDispose(
    private val player: ExoPlayer?,
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val listener: PlaybackListener,
    private val position: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // Save the position before the player is released.
        position.longValue = player?.currentPosition ?: position.longValue
        lifecycle.removeObserver(observer)
        player?.removeListener(listener)
        // Release comes last because the position read and the listener removal both need the live
        // player.
        player?.release()
    }
}
