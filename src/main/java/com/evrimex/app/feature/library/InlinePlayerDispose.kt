/*
 * Leaves fullscreen on disposal only when fullscreen is showing this inline playback's player.
 */
package com.evrimex.app.feature.library

import androidx.compose.runtime.DisposableEffectResult

internal class InlinePlayerDispose(private val playback: PlaybackState) : DisposableEffectResult {
    override fun dispose() {
        if (FullscreenPlayer.player === playback.player) FullscreenPlayer.exit()
    }
}
