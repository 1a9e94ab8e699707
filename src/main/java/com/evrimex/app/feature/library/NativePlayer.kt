/*
 * Wraps an ExoPlayer in Compose for inline video playback, one player per source URL.
 * rememberPlayback builds the player, wires a listener that writes buffering, failure and
 * diagnostic flags into the shared PlaybackState, and saves the position on stop and dispose so a
 * recreated player resumes there. PlayerSurface reads those flags to attach a PlayerView and
 * overlay a spinner or an error panel. InlinePlayer frames the surface at 16:9, hands the player
 * to FullscreenPlayer on request and releases it when its state is discarded. PlayBadge is a
 * standalone play badge with a loading spinner.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.evrimex.app.R
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.IconBadge
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.accentGradient
import com.evrimex.app.core.ui.glassPanel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Creates the player for a valid source, resumes at the saved position, sends a
 * heartbeat while playing and pauses on stop unless fullscreen owns the player.
 */
@Composable
private fun rememberPlayback(source: MediaSource, tracker: PlayTracker? = null): PlaybackState {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Saved playback position, kept per source URL.
    val position = rememberSaveable(source.url) { mutableLongStateOf(0L) }
    // The result decides whether a player is built at all: when it is false the state holds a null
    // player and the surface shows the invalid-source panel instead of video.
    val valid = MediaSafety.valid(source)
    val playback =
        remember(source.url) {
        // The HTTP data source sends source.headers as default request properties on every request
        // the player makes for this item.
        val player = if (!valid) null else ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(false) // quell downgrades to HTTP
                        .setDefaultRequestProperties(source.headers),
                ),
            )
            .build()
            .apply {
                // The second argument asks Media3 to manage audio focus, so playback pauses or
                // ducks when another app takes focus.
                setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                // Pauses playback when audio output becomes noisy, such as when headphones are
                // unplugged.
                setHandleAudioBecomingNoisy(true)
                setMediaItem(MediaItem.Builder().setUri(source.url).setMimeType(source.mimeType).build())
                // The seek comes before prepare so loading starts at the saved point. The player
                // itself is not saved, so after a configuration change it is rebuilt, and a
                // position of 42000 ms saved on dispose makes it resume at 42 s rather than 0.
                seekTo(position.longValue)
                prepare()
                playWhenReady = true // start buffering immediately; loading surfaces in the view
            }
        PlaybackState(player, valid)
    }

    // Heartbeat while actively playing.
    val scope = rememberCoroutineScope()
    // Runs until the effect is cancelled by leaving composition or by a change of playback or
    // tracker. A missing player or tracker ends it at once.
    LaunchedEffect(playback, tracker) {
        val exo = playback.player ?: return@LaunchedEffect
        tracker ?: return@LaunchedEffect
        while (true) {
            // The interval is clamped to 5..60 s: intervalSec 2 waits 5000 ms, 120 waits 60000 ms
            // and 30 waits 30000 ms.
            delay(tracker.intervalSec.coerceIn(5, 60) * 1000L)
            // Ticks are skipped while paused or buffering. The position goes out in seconds, so
            // 12500 ms is sent as 12.5.
            if (exo.isPlaying) tracker.send("tick", exo.currentPosition / 1000.0)
        }
    }

    // Keyed on the lifecycle as well, so a new lifecycle owner gets a fresh observer and the old
    // one is removed on dispose.
    DisposableEffect(playback, lifecycle) {
        val exo = playback.player
        val listener = object : Player.Listener {
            // A failure clears the spinner and sets failed, which makes the surface show the error
            // panel with the error code name as diagnostic text.
            override fun onPlayerError(error: PlaybackException) {
                playback.buffering = false
                playback.failed = true
                playback.diagnostic = error.errorCodeName
            }

            // Only the true case clears buffering. A pause leaves the flag to the playback-state
            // callback below.
            override fun onIsPlayingChanged(playing: Boolean) {
                if (playing) playback.buffering = false
            }

            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_BUFFERING -> playback.buffering = true
                    Player.STATE_READY -> playback.buffering = false
                    // When the end is reached, one last tick reports the final position. It is
                    // launched on the composition scope rather than called directly from the
                    // listener callback.
                    Player.STATE_ENDED -> {
                        playback.buffering = false
                        if (exo != null && tracker != null) {
                            scope.launch { tracker.send("tick", exo.currentPosition / 1000.0) }
                        }
                    }
                    else -> Unit
                }
            }
        }
        exo?.addListener(listener)
        // On ON_STOP the position is saved first, then the player is paused unless
        // FullscreenPlayer currently holds this same instance.
        val observer = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_STOP) {
                exo?.let { position.longValue = it.currentPosition }
                // Keep playing while fullscreen owns the player.
                if (FullscreenPlayer.player != exo) exo?.pause()
            }
        }
        lifecycle.addObserver(observer)
        // The position is saved before teardown so a player rebuilt for the same URL can seek
        // there. The player itself is released by InlinePlayer, not here.
        onDispose {
            exo?.let { position.longValue = it.currentPosition }
            lifecycle.removeObserver(observer)
            exo?.removeListener(listener)
        }
    }
    return playback
}

/** Inline 16:9 player with an optional close button. */
@Composable
fun InlinePlayer(
    source: MediaSource,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
    tracker: PlayTracker? = null,
    close: (() -> Unit)? = null,
) {
    val playback = rememberPlayback(source, tracker)
    val context = LocalContext.current
    // Hand this player over to fullscreen.
    val goFullscreen = { entered: Boolean ->
        if (entered) playback.player?.let { FullscreenPlayer.enter(context, it) }
    }
    // The inline surface detaches while fullscreen owns this player.
    val fullscreen = playback.player != null && FullscreenPlayer.player == playback.player

    // The frame is fixed at 16:9 and filled with black behind the video surface.
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .glassPanel(18.dp, false)
            .background(Color.Black),
    ) {
        // The surface is detached while fullscreen holds the player. The inline view always
        // reports the non-fullscreen button state.
        PlayerSurface(playback, !fullscreen, false, goFullscreen, retry)
        // Covers the detached surface with a themed backdrop and a notice that playback continues
        // in fullscreen.
        if (fullscreen) {
            Box(Modifier.fillMaxSize().background(Layar.bg), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.player_in_fullscreen),
                    color = Layar.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The close button appears at the top-end corner only when a close callback is supplied.
        close?.let {
            CloseButton(
                it,
                Modifier.align(Alignment.TopEnd).padding(8.dp),
            )
        }
    }
    // Releases the player when this playback is dropped, either by leaving composition or by a new
    // source URL producing a new PlaybackState.
    DisposableEffect(playback) {
        onDispose {
            playback.player?.release()
        }
    }
}

/**
 * Renders a PlayerView for the player, plus a spinner or an error panel chosen from the playback
 * flags. When attached is false, the view's player is cleared and both overlays are hidden, so
 * nothing draws over the fullscreen notice.
 */
@Composable
private fun PlayerSurface(
    playback: PlaybackState,
    attached: Boolean,
    fullscreen: Boolean,
    onFullscreen: (Boolean) -> Unit,
    retry: () -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        // With no player, such as for an invalid source, no view is created and only the error
        // panel below can appear.
        if (playback.player != null) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        // Uses the built-in controller for seeking, subtitles and the fullscreen
                        // toggle.
                        useController = true
                        // Keeps the screen awake while this view exists. onRelease turns the flag
                        // off again.
                        keepScreenOn = true
                        setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER) // our own spinner; no engine blink
                        setShutterBackgroundColor(Layar.bg.toArgb())
                        setShowSubtitleButton(true)
                        // Tint the seek bar.
                        findViewById<DefaultTimeBar>(androidx.media3.ui.R.id.exo_progress)?.apply {
                            setPlayedColor(Layar.cyan.toArgb())
                            setScrubberColor(Color.White.toArgb())
                            setBufferedColor(Layar.violet.copy(alpha = .55f).toArgb())
                            setUnplayedColor(Color.White.copy(alpha = .18f).toArgb())
                        }
                    }
                },
                update = {
                    it.player = if (attached) playback.player else null // release the surface (black) while fullscreen owns it
                    it.setFullscreenButtonState(fullscreen) // inline<->fullscreen toggle
                    it.setFullscreenButtonClickListener { entering -> onFullscreen(entering) }
                },
                onRelease = {
                    it.player = null
                    it.keepScreenOn = false
                },
            )
        }
        // The spinner needs all four conditions, so it never shows alongside the error panel or
        // for an invalid source.
        if (attached && playback.buffering && !playback.failed && playback.valid) {
            Box(
                Modifier.align(Alignment.Center).size(64.dp).clip(CircleShape).background(Color.Black.copy(alpha = .45f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    Modifier.size(40.dp),
                    Layar.cyan,
                    3.dp,
                    Layar.violet.copy(alpha = .35f),
                )
            }
        }
        // Shown for a runtime failure or an invalid source. The title picks playback_failed when
        // the source was valid and media_invalid_source otherwise.
        if (attached && (playback.failed || !playback.valid)) {
            Column(
                Modifier
                    .align(Alignment.Center)
                    .padding(16.dp)
                    .widthIn(max = 420.dp)
                    .glassPanel(18.dp)
                    .background(Color.Black.copy(alpha = .55f))
                    .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconBadge(R.drawable.lc_circle_alert, tint = Layar.danger, glow = Layar.danger, gradientStart = Layar.violet)
                Text(
                    stringResource(
                        if (playback.valid) R.string.playback_failed else R.string.media_invalid_source,
                    ),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The diagnostic line appears only after an error callback has stored a non-empty
                // error code name.
                if (playback.diagnostic.isNotEmpty()) {
                    Text(
                        playback.diagnostic,
                        color = Layar.muted,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Retry only calls the caller's callback. Nothing in this file resets failed or
                // rebuilds the player.
                GhostButton(retry) { Text(stringResource(R.string.action_retry)) }
            }
        }
    }
}

/** Round close button. */
@Composable
private fun CloseButton(onClick: () -> Unit, modifier: Modifier = Modifier, icon: Int = R.drawable.lc_circle_x) {
    // A 38 dp translucent black circle with a faint white ring. Clicks are announced as a button,
    // and the icon carries the close content description.
    Box(
        modifier.size(38.dp).clip(CircleShape).background(Color.Black.copy(alpha = .5f))
            .border(1.dp, Color.White.copy(alpha = .2f), CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { LIcon(icon, tint = Color.White, contentDescription = stringResource(R.string.action_close), size = 20.dp) }
}

/** Circular play badge; shows a spinner while loading. */
@Composable
fun PlayBadge(loading: Boolean, modifier: Modifier = Modifier) {
    // An outer translucent white ring with 6 dp of padding surrounds an inner accent-gradient
    // circle that holds either the spinner or the play icon.
    Box(
        modifier.size(68.dp).clip(CircleShape).background(Color.White.copy(alpha = .14f))
            .border(1.dp, Color.White.copy(alpha = .3f), CircleShape).padding(6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Box(Modifier.fillMaxSize().clip(CircleShape).background(accentGradient), contentAlignment = Alignment.Center) {
            if (loading) {
                CircularProgressIndicator(Modifier.size(26.dp), Color.White, 2.5.dp)
            } else {
                // The 3 dp start padding shifts the play glyph toward the end edge inside the
                // circle.
                LIcon(R.drawable.lc_play, tint = Color.White, contentDescription = stringResource(R.string.action_play), size = 26.dp, modifier = Modifier.padding(start = 3.dp))
            }
        }
    }
}
