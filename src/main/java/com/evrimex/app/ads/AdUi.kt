/*
 * Shows ads in Compose: a banner for the explore screen and an account panel with privacy options
 * and an optional rewarded ad break. Both composables collect the coordinator's revision flow and
 * bump a local tick every 30 seconds, so their reads of AdCoordinator properties are checked again
 * on each change. The banner composes its AdView only after its column has a measured width. It
 * rebuilds the view when width, density or orientation change, and pauses and destroys each
 * released view.
 */
package com.evrimex.app.ads

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.delay

/**
 * Unwraps ContextWrapper layers through baseContext until it finds an Activity. Returns null when
 * the chain ends without one, so callers must handle a missing Activity.
 */
fun Context.adActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.adActivity()
    else -> null
}

@Composable
fun ExploreBanner(ads: AdCoordinator) {
    val revision by ads.revision.collectAsStateWithLifecycle()
    val tick = remember { mutableIntStateOf(0) }
    // Keyed on ads, so the loop restarts only when a different coordinator is passed. It is
    // cancelled when the banner leaves composition.
    LaunchedEffect(ads) { while (true) { delay(30_000); tick.intValue++ } }
    // Reading revision and tick re-evaluates the ad state on changes and every 30 seconds.
    if (revision + tick.intValue >= 0 && ads.bannerAllowed) {
        // Holds the column's width in pixels, as reported by onSizeChanged. It stays 0 until the
        // first layout pass.
        val width = remember { mutableIntStateOf(0) }
        val density = LocalDensity.current.density
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 20.dp).onSizeChanged { width.intValue = it.width }) {
            // Nothing is composed until a width is known, so no ad is ever sized for zero width.
            if (width.intValue > 0) {
                Text("Iklan", style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(8.dp))
                val orientation = LocalConfiguration.current.orientation
                // The ad size is fixed when the view is created. Changing any of these keys
                // discards the old AndroidView, which runs onRelease, and runs the factory again.
                key(width.intValue, density, orientation) {
                    AndroidView(modifier = Modifier.fillMaxWidth(), factory = { context ->
                        AdView(context).apply {
                            adUnitId = AdIds.banner
                            // Converts pixels to dp for the adaptive size. For example, 1080 px at
                            // density 3.0 gives 360 dp.
                            setAdSize(
                                AdSize.getLargeAnchoredAdaptiveBannerAdSize(
                                    context,
                                    (width.intValue / density).toInt(),
                                )
                            )
                            // Rechecked inside the factory, so a view created after banners become
                            // disallowed does not request an ad.
                            if (ads.bannerAllowed) loadAd(AdRequest.Builder().build())
                        }
                    }, onRelease = {
                        it.pause()
                        it.destroy()
                    })
                }
            }
        }
    }
}

@Composable
fun AdAccountOptions(ads: AdCoordinator) {
    val revision by ads.revision.collectAsStateWithLifecycle()
    val message by ads.message.collectAsStateWithLifecycle()
    // May be null. The privacy and watch buttons then do nothing when clicked.
    val activity = LocalContext.current.adActivity()
    val tick = remember { mutableIntStateOf(0) }
    LaunchedEffect(ads) { while (true) { delay(30_000); tick.intValue++ } }
    // Reading revision and tick re-evaluates the ad state on changes and every 30 seconds.
    if (revision + tick.intValue >= 0) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (ads.privacyRequired) {
                OutlinedButton(
                    onClick = { activity?.let(ads::privacy) },
                    content = { Text("Opsi privasi") }
                )
            }
            if (!ads.policy.premium) {
                Text("Jeda iklan opsional", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Tonton satu iklan opsional hingga selesai untuk 30 menit tanpa banner dan iklan layar penuh dalam aplikasi di perangkat ini. Tidak dapat dipindahtangankan; bukan uang, saldo publisher, Premium, atau bebas iklan di situs web. Melewati iklan tidak membatasi fitur apa pun.",
                )
                // An active reward takes precedence, then a loaded reward offers the watch button.
                // Otherwise the prepare button appears, disabled while policy.mayLoad is false.
                when {
                    ads.policy.rewarded -> Text("Jeda iklan aktif (maksimal 30 menit sejak hadiah diterima).")
                    ads.rewardReady -> Button(
                        onClick = { activity?.let(ads::watch) },
                        content = { Text("Tonton iklan opsional untuk jeda 30 menit") }
                    )

                    else -> OutlinedButton(
                        onClick = ads::prepareReward,
                        enabled = ads.policy.mayLoad,
                        content = { Text("Siapkan iklan opsional") }
                    )
                }
                // A blank message shows no status text.
                if (message.isNotBlank()) {
                    Text(message, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
