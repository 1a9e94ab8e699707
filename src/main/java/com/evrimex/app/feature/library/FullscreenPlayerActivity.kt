package com.evrimex.app.feature.library

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.launch

/**
 * Layar penuh = PlayerView + tombol SUBTITLE (setShowSubtitleButton(true))
 * + tombol KEMBALI bawaan (setFullscreenButtonClickListener → finish()). Memakai Player YANG SAMA
 * (FullscreenPlayer.player).
 */
class FullscreenPlayerActivity : ComponentActivity() {

    private var view: PlayerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val player = FullscreenPlayer.player
        // Without a shared player there is nothing to show; close before changing the window.
        if (player == null) { finish(); return }

        // Edge-to-edge untuk area layar penuh, termasuk area potongan layar.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val pv = PlayerView(this).apply {
            setBackgroundColor(android.graphics.Color.BLACK)
            setShutterBackgroundColor(android.graphics.Color.BLACK)
            useController = true
            setShowSubtitleButton(true)            // ← tombol subtitle di bilah kontrol layar-penuh
            // Tombol kembali-layar-penuh bawaan = jalan keluar dari layar penuh.
            setFullscreenButtonState(true)
            setFullscreenButtonClickListener { finish() }
            this.player = player
        }
        view = pv
        setContentView(pv)
        hideBars()

        // Tutup bila pemutar dilepas.
        lifecycleScope.launch {
            // snapshotFlow emits the current value first, so a player already released by now also
            // closes the screen.
            androidx.compose.runtime.snapshotFlow { FullscreenPlayer.player }.collect { p ->
                if (p == null) finish()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars can come back after a swipe or a dialog; hide them again whenever focus returns.
        if (hasFocus) hideBars()
    }

    private fun hideBars() {
        val c = WindowInsetsControllerCompat(window, window.decorView)
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }

    // Berhenti sementara saat app keluar dari foreground; tidak meledak bila player sudah dilepas.
    override fun onStop() {
        // Pause only on a plain stop; when finishing, playback is left to FullscreenPlayer.exit()
        // in onDestroy.
        if (!isFinishing) view?.player?.pause()
        super.onStop()
    }

    override fun onDestroy() {
        // Lepaskan dari tampilan lebih dulu.
        view?.player = null
        // Runs after the view is detached, so the player is no longer bound to this view.
        FullscreenPlayer.exit()
        super.onDestroy()
    }
}
