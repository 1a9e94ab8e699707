package com.evrimex.app.feature.explore

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrimex.app.R
import com.evrimex.app.core.ui.Avatar
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.FilterPill
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.feature.library.DownloadButton
import com.evrimex.app.feature.library.HLS
import com.evrimex.app.feature.library.InlinePlayer
import com.evrimex.app.feature.library.PlayTracker

/** A catalogue video: player with quality choice, download, description and related videos. */
@Composable
fun WatchScreen(vm: WatchViewModel, back: () -> Unit, openVideo: (String) -> Unit, openChannel: (String) -> Unit) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    CatalogDownloads(vm.downloads)
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        val v = ui.video
        item { GlassTopBar(v?.title.orEmpty(), back, subtitle = v?.let { stringResource(R.string.explore_meta, formatCount(it.views), ago(it.uploadedAt)) }) }
        item { ErrorLine(ui.error) }
        if (v == null) {
            item {
                if (ui.loading) CircularProgressIndicator()
                else GhostButton({ vm.load() }, content = watchRetryLabel)
            }
            return@LazyColumn
        }
        item {
            val source = ui.source
            if (source != null) {
                val token = v.tracking.token
                val tracker = remember(token) { token?.let { t -> PlayTracker(v.tracking.intervalSec) { e, p -> vm.heartbeat(t, e, p) } } }
                InlinePlayer(source, retry = { vm.play(ui.quality) }, tracker = tracker)
            } else if (ui.busy) CircularProgressIndicator()
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf(HLS) + v.qualities).forEach { q ->
                    FilterPill(if (q == HLS) stringResource(R.string.quality_auto) else q, ui.quality == q, { vm.play(q) })
                }
            }
        }
        item {
            DownloadButton("catalog:${vm.code}", v.title, stringResource(R.string.explore_download)) { vm.download(ui.quality.takeIf { it != HLS }, it) }
        }
        v.channel?.let { channel ->
            item {
                Row(Modifier.clickable { openChannel(channel) }, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Avatar(channel, size = 36.dp)
                    Text(channel, style = MaterialTheme.typography.titleSmall)
                }
            }
        }
        v.description?.takeIf { it.isNotBlank() }?.let { item { Text(it, style = MaterialTheme.typography.bodyMedium) } }
        if (v.related.isNotEmpty()) {
            item(content = moreVideosHeading)
            items(v.related, key = { it.code }) { r ->
                CatalogCard(r, showChannel = true, open = { openVideo(r.code) }, download = { vm.download(r) }, channel = openChannel)
            }
        }
    }
}
