/*
 * Hosts the Compose UI over the app-wide container and forwards each lifecycle step to its ads
 * object. Incoming intents, both at first creation and through onNewIntent, become writes on
 * container state: shared URIs are appended, links that SafeLinks.parse accepts are stored, and
 * the uploads flag is raised.
 */
package com.evrimex.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.core.content.IntentCompat
import com.evrimex.app.core.navigation.SafeLinks
import com.evrimex.app.core.ui.LayarTheme

class MainActivity : ComponentActivity() {

    private val container get() = (application as LayarApp).container

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        container.ads.launch(this)
        // Runs only on a fresh start, because after recreation the same launch intent would be
        // handled again and its URIs queued twice.
        if (savedInstanceState == null) handle(intent)
        setContent {
            LayarTheme {
                AppRoot(container)
            }
        }
    }

    override fun onResume() { super.onResume(); container.ads.resume(this) }
    override fun onPause() { container.ads.pause(); super.onPause() }
    override fun onDestroy() { container.ads.detach(this); super.onDestroy() }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent?) {
        // Anything other than a launcher start counts as an external entry for the ad policy.
        if (intent?.action != Intent.ACTION_MAIN) {
            container.ads.policy.externalFlow()
            container.ads.screen(false, container.ads.policy.premium)
        }
        // A null intent or null action stops here, after the ad policy above has already treated
        // it as an external entry.
        val action = intent?.action ?: return
        when (action) {
            Intent.ACTION_SEND -> {
                val uri = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                if (uri != null) share(listOf(uri))
            }
            Intent.ACTION_SEND_MULTIPLE -> {
                val uris = IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                if (uris != null) share(uris)
            }
            Intent.ACTION_VIEW -> {
                // Keeps the raw data string only when SafeLinks.parse accepts it; any other VIEW
                // intent is ignored.
                val link = intent.dataString?.takeIf { SafeLinks.parse(it) != null }
                if (link != null) container.internalLink.value = link
            }
            ACTION_OPEN_UPLOADS -> container.openUploads.value = true
        }
    }

    // Queues the shared URIs and opens the uploads screen.
    private fun share(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // Appends rather than replaces, so URIs from earlier shares stay queued; duplicates are
        // not removed.
        container.shared.value = container.shared.value + uris
        container.openUploads.value = true
    }

    companion object {
        const val ACTION_OPEN_UPLOADS = "com.evrimex.app.OPEN_UPLOADS"
    }
}
