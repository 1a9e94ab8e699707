package com.evrimex.app.feature.manage

import android.content.ClipData
import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.toClipEntry

import com.evrimex.app.core.network.AppConfig
import com.evrimex.app.core.ui.IconBadge
import com.evrimex.app.feature.auth.GoogleResult
import com.evrimex.app.feature.auth.googleIdToken

// Copy a manage field to the clipboard under the given label.
internal suspend fun copyLineToClipboard(clip: Clipboard, label: String, value: String) {
    clip.setClipEntry(ClipData.newPlainText(label, value).toClipEntry())
}

// Deletes the signed-in account, confirming identity with a fresh Google sign-in
// on-device; a failed sign-in flags an error instead.
internal suspend fun deleteAccountWithGoogle(
    ctx: Context,
    config: AppConfig,
    vm: ManageViewModel,
    googleBusy: MutableState<Boolean>,
    googleError: MutableState<Boolean>,
) {
    googleBusy.value = true
    // Clear any error left from an earlier attempt so a retry starts clean.
    googleError.value = false
    try {
        when (val g = googleIdToken(ctx, config.googleServerClientId.orEmpty())) {
            is GoogleResult.Token -> vm.deleteAccount("", g.idToken)
            else -> googleError.value = true
        }
    } finally {
        // Runs even when sign-in or deletion throws or is cancelled, so the busy flag never stays
        // set.
        googleBusy.value = false
    }
}

/** The empty state of a manage list: just its icon. */
@Composable
internal fun ColumnScope.Empty(icon: Int) {
    Box(Modifier.fillMaxWidth().padding(vertical = 20.dp), contentAlignment = Alignment.Center) { IconBadge(icon, size = 56.dp) }
}
