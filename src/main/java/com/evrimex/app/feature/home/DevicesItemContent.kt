/*
 * Builds the per-index renderer for a lazy list of device sessions. Each call looks up one session
 * by index and draws a panel with a badge, the device name, a usage line, an optional version, and
 * a sign-out button that passes that session to the view model.
 */
package com.evrimex.app.feature.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.evrimex.app.R
import com.evrimex.app.core.network.DeviceSession
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.IconBadge
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.Panel

/**
 * idx must be a valid index into items, or items[idx] throws.
 */
internal fun devicesItemContent(items: List<DeviceSession>, vm: DevicesViewModel): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val ds = items[idx]
    Panel {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBadge(
                R.drawable.lc_smartphone,
                tint = if (ds.current) Layar.ok else Layar.cyan,
                bg = if (ds.current) Layar.ok else Layar.violet
            )
            // weight(1f) gives the text column the space left between badge and button.
            Column(Modifier.weight(1f)) {
                Text(ds.deviceName, style = MaterialTheme.typography.titleSmall)
                Text(
                    if (ds.current) stringResource(R.string.devices_this)
                    else stringResource(R.string.devices_last_used, ds.lastUsedAt.take(10)),
                    color = if (ds.current) Layar.ok else Layar.muted,
                    style = MaterialTheme.typography.bodySmall
                )
                // The version line is left out when appVersion is null.
                ds.appVersion?.let {
                    Text(it, color = Layar.muted, style = MaterialTheme.typography.labelSmall)
                }
            }
            GhostButton({ vm.signOut(ds) }, danger = true) {
                Text(stringResource(R.string.devices_signout))
            }
        }
    }
}
