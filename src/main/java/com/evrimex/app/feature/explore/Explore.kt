/*
 * Renders a video catalogue as an adaptive grid whose contents, sort, query, paging and error
 * state all come from ExploreViewModel's ui state. With no vm.channel it shows a title bar and
 * search field; with a channel it shows that channel's header instead. Scrolling near the end
 * calls vm.more(), pull-to-refresh calls vm.reload(), and a footer row shows a spinner, an error
 * with retry, or an empty message. Download taps go to the view model, and its downloads flow is
 * collected by CatalogDownloads, which starts a device download for each emission.
 */
package com.evrimex.app.feature.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import com.evrimex.app.R
import com.evrimex.app.ads.AdCoordinator
import com.evrimex.app.ads.adActivity
import com.evrimex.app.feature.library.DeviceDownloads
import com.evrimex.app.feature.library.MediaSource
import kotlinx.coroutines.flow.Flow
import com.evrimex.app.core.ui.Avatar
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.EmptyState
import com.evrimex.app.core.ui.FilterPill
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.core.ui.formatDuration
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassSearchField
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.RoundIconButton
import com.evrimex.app.core.ui.accentGradient
import com.evrimex.app.core.ui.glassPanel
import java.time.Duration
import java.time.Instant

/**
 * Each pair is the sort value passed to vm.setSort and compared with s.sort, plus its label
 * resource. The list order is the order of the pills on screen.
 */
private val SORTS: List<Pair<String, Int>> =
    listOf("new" to R.string.explore_latest, "trending" to R.string.explore_trending, "popular" to R.string.explore_popular)

/**
 * openVideo gets a card's code and openChannel gets a channel name. When ads is null, no banner is
 * shown and sort changes trigger no ad transition.
 */
@Composable
fun ExploreScreen(
    vm: ExploreViewModel,
    openChannel: (String) -> Unit,
    openVideo: (String) -> Unit,
    back: (() -> Unit)?,
    ads: AdCoordinator? = null,
) {
    val s by vm.ui.collectAsStateWithLifecycle()
    val grid = rememberLazyGridState()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Composing this here means download requests are collected only while the screen is in
    // composition.
    CatalogDownloads(vm.downloads)
    // Infinite scroll.
    LaunchedEffect(grid, s.items.size) {
        // The effect restarts whenever the item count changes, so the threshold always uses the
        // current size. snapshotFlow emits the last visible index each time it changes. With 40
        // items, reaching index 34 calls vm.more(). An empty list also passes the check, since 0
        // >= -6.
        snapshotFlow { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { i ->
            if (i >= s.items.size - 6) vm.more()
        }
    }
    Column(Modifier.fillMaxSize()) {
    ads?.let { com.evrimex.app.ads.ExploreBanner(it) }
    // The pull indicator shows only while loading with items already present and page at most 1.
    // The first load of an empty list uses the footer spinner instead.
    PullToRefreshBox(isRefreshing = s.loading && s.items.isNotEmpty() && s.page <= 1, onRefresh = vm::reload, modifier = Modifier.fillMaxSize()) {
        // Adaptive(300.dp) fits as many columns of at least 300dp as the width allows. The header
        // and footer items take maxLineSpan, so they span every column.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(300.dp),
            state = grid,
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.fillMaxSize(),
        ) {
            item(span = { GridItemSpan(maxLineSpan) }) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // A global list gets a title and search field. A channel page gets the channel
                    // header and has no search.
                    if (vm.channel == null) {
                        GlassTopBar(stringResource(R.string.explore_title), back, subtitle = stringResource(R.string.explore_sub))
                        GlassSearchField(s.query, vm::search, stringResource(R.string.explore_search))
                    } else {
                        ChannelHeader(vm.channel, s, back)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Trending is dropped on a channel page, leaving only latest and popular.
                        SORTS.filter { !(vm.channel != null && it.first == "trending") }.forEach { (value, label) ->
                            val lbl = stringResource(label)
                            // Tapping the already active sort does nothing, so there is no reload
                            // and no ad transition. The transition also needs both a non-null ads
                            // and an activity resolved from ctx.
                            val pick = {
                                if (s.sort != value) {
                                    vm.setSort(value)
                                    ctx.adActivity()?.let { ads?.sectionTransition(it) }
                                }
                            }
                            // The leading icon is picked by value. Anything other than trending or
                            // popular, here "new", gets the sparkles icon.
                            FilterPill(
                                lbl,
                                active = s.sort == value,
                                onClick = pick,
                                leading = if (value == "trending") R.drawable.lc_zap else if (value == "popular") R.drawable.lc_trending_up else R.drawable.lc_sparkles,
                            )
                        }
                    }
                }
            }
            // Codes must be unique within s.items, because lazy grid keys must be unique. Keys let
            // each card's remembered callbacks stay with its video when pages are appended.
            items(s.items, key = { it.code }) { video ->
                CatalogCard(
                    v = video,
                    showChannel = vm.channel == null,
                    open = remember(video.code, openVideo) { { openVideo(video.code) } },
                    download = remember(video.code, video.title, video.channel, vm) {
                        { vm.download(video.code, video.title, video.channel) }
                    },
                    channel = remember(vm.channel, openChannel) {
                        { channel: String ->
                            if (vm.channel == null) {
                                // Channel taps are ignored on a channel page, even though the card
                                // there hides the channel controls anyway.
                                openChannel(channel)
                            }
                        }
                    },
                )
            }
            item(span = { GridItemSpan(maxLineSpan) }) {
                Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                    // Order matters here. Loading beats error and error beats empty, so a failed
                    // first load shows the error rather than the empty message. Once items are
                    // loaded with no error, nothing is shown.
                    when {
                        s.loading -> CircularProgressIndicator(color = Layar.cyan)
                        s.error != null -> Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            ErrorLine(s.error)
                            // Retry reloads from scratch when nothing has loaded yet. Otherwise it
                            // fetches the next page.
                            GhostButton({ if (s.items.isEmpty()) vm.reload() else vm.more() }) { Text(stringResource(R.string.retry)) }
                        }
                        // A blank query means the catalogue itself is empty. Otherwise the message
                        // says nothing matched the search.
                        s.items.isEmpty() -> EmptyState(R.drawable.lc_clapperboard, stringResource(if (s.query.isBlank()) R.string.explore_empty else R.string.explore_no_match))
                    }
                }
            }
        }
    }
    }
}

/**
 * The stats line reads channelVideos and channelViews from the shared ui state, showing 0 while
 * either is null.
 */
@Composable
private fun ChannelHeader(name: String, s: ExploreUi, back: (() -> Unit)?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        GlassTopBar(name, back)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.fillMaxWidth().glassPanel().background(Brush.linearGradient(listOf(Layar.violet.copy(alpha = 0.2f), Color.Transparent))).padding(18.dp),
        ) {
            Avatar(name, size = 60.dp)
            Column {
                Text(name, style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.explore_channel_stats, formatCount(s.channelVideos ?: 0), formatCount(s.channelViews ?: 0)), style = MaterialTheme.typography.bodySmall, color = Layar.muted)
            }
        }
    }
}

/** Catalogue downloads go to the device the same way as the video page's; a refused source says so. */
@Composable
internal fun CatalogDownloads(downloads: Flow<Triple<String, MediaSource, String>>) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Keyed on the flow instance, collection restarts only if a different flow is passed. Each
    // emission is a (code, source, title) triple.
    LaunchedEffect(downloads) {
        downloads.collect { (code, source, title) ->
            if (!DeviceDownloads.start(ctx, "catalog:$code", source, title)) {
                android.widget.Toast.makeText(ctx, R.string.media_invalid_source, android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }
}

/**
 * The thumbnail and the title column both call open. The avatar and channel name call channel with
 * the name, and the round button calls download.
 */
@Composable
fun CatalogCard(v: CatalogVideo, showChannel: Boolean, open: () -> Unit, download: () -> Unit, channel: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The gradient background stays visible while the thumbnail loads or when none is
        // available.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(16.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF2A1D52), Color(0xFF0B3A44))))
                .clickable(role = Role.Button, onClick = open),
            contentAlignment = Alignment.TopStart,
        ) {
            // ContentScale.Crop fills the 16:9 box without letterboxing. A null contentDescription
            // leaves the image out of accessibility.
            AsyncImage(v.thumbnail, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // This scrim darkens toward the bottom so the duration badge stays readable over
            // bright thumbnails.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.35f))),
                ),
            )
            // No duration badge is drawn when length is null.
            v.length?.let {
                Text(
                    formatDuration(it),
                    Modifier.align(Alignment.BottomEnd).padding(8.dp).clip(RoundedCornerShape(7.dp)).background(Color.Black.copy(alpha = 0.78f)).padding(horizontal = 7.dp, vertical = 2.dp),
                    color = Color.White, style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // When the channel is unknown, a plain gradient circle of the same 36dp keeps the
            // title column aligned with other cards.
            if (showChannel) {
                v.channel?.let {
                    val clickChannel = remember(it, channel) { { channel(it) } }
                    Avatar(it, Modifier.clip(CircleShape).clickable(onClick = clickChannel), size = 36.dp)
                } ?: Box(Modifier.size(36.dp).clip(CircleShape).background(accentGradient))
            }
            Column(Modifier.weight(1f).clickable(onClick = open), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(v.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                v.channel?.takeIf { showChannel }?.let {
                    val clickChannel = remember(it, channel) { { channel(it) } }
                    Text(it, style = MaterialTheme.typography.bodySmall, color = Layar.muted, modifier = Modifier.clickable(onClick = clickChannel))
                }
                // When uploadedAt fails to parse, ago returns an empty string, so only the view
                // count text remains.
                Text(stringResource(R.string.explore_meta, formatCount(v.views), ago(v.uploadedAt)), style = MaterialTheme.typography.bodySmall, color = Layar.muted)
            }
            RoundIconButton(R.drawable.lc_download, stringResource(R.string.explore_download), download)
        }
    }
}

/**
 * This parses an ISO-8601 instant and picks the largest whole unit, using integer division with
 * 365-day years and 30-day months. For example, 400 days gives 1 year, 75 days gives 2 months, 5
 * hours gives 5 hours, and under an hour gives the "now" string. A future time yields negative
 * values and falls to "now".
 */
@Composable
internal fun ago(iso: String): String {
    // Any parse failure returns an empty string before the context is read.
    val d = try { Duration.between(Instant.parse(iso), Instant.now()) } catch (_: Throwable) { return "" }
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val res = ctx.resources
    val days = d.toDays()
    return when {
        // The count is passed twice: once to choose the plural form and once as the format
        // argument. For example, 729 days still gives 1 year.
        days >= 365 -> res.getQuantityString(R.plurals.ago_years, (days / 365).toInt(), (days / 365).toInt())
        days >= 30 -> res.getQuantityString(R.plurals.ago_months, (days / 30).toInt(), (days / 30).toInt())
        days >= 1 -> res.getQuantityString(R.plurals.ago_days, days.toInt(), days.toInt())
        (d.toHours() >= 1) -> res.getQuantityString(R.plurals.ago_hours, d.toHours().toInt(), d.toHours().toInt())
        else -> res.getString(R.string.ago_now)
    }
}
