/*
 * Renders one video's detail page as a scrolling column built entirely from the ui state flow, and
 * turns taps into calls such as play, loadStats, download, setInCatalog, move, save and delete.
 * The edit, delete and folder-move dialogs are driven by saveable local flags and are drawn after
 * the column, only once a video is loaded. Results come back through the same state: a notice
 * string is shown in a snackbar and then acknowledged with noticeShown, and a deleted flag
 * navigates back. The listing and moving notice texts are resolved here and handed into the calls
 * that need them.
 */
package com.evrimex.app.feature.library

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrimex.app.R
import com.evrimex.app.core.network.Folders
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.FilterPill
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.KeyValue
import com.evrimex.app.core.ui.Panel
import com.evrimex.app.core.ui.SegmentedControl
import com.evrimex.app.core.ui.formatBytes
import com.evrimex.app.core.ui.formatCount
import com.evrimex.app.core.ui.formatDate
import com.evrimex.app.core.ui.formatDuration

/**
 * Range keys passed to loadStats; each label strips the trailing d and formats the number, so
 * "30d" shows as reports_days with 30. The index of ui.range in this list selects the segment, and
 * a value not in the list gives indexOf's -1.
 */
private val RANGES = listOf("7d", "30d", "90d")

/** One video: status, player, stats, download, edit, catalogue listing, folder, delete and share. */
@Composable
fun VideoScreen(vm: VideoViewModel, folders: Folders?, back: () -> Unit) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen does not consume updates in the background.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // The three dialog flags use rememberSaveable, so an open dialog stays open across
    // configuration changes.
    var editing by rememberSaveable { mutableStateOf(false) }
    var deleting by rememberSaveable { mutableStateOf(false) }
    var moving by rememberSaveable { mutableStateOf(false) }
    // The strings are resolved during composition because stringResource only works inside a
    // composable, while setInCatalog and move receive their text inside click callbacks.
    val listedNotice = stringResource(R.string.video_listed)
    val unlistedNotice = stringResource(R.string.video_unlisted)
    val movedNotice = stringResource(R.string.video_moved)

    // Keyed on deleted, so the effect reruns only when the flag changes and navigates back once it
    // becomes true.
    LaunchedEffect(ui.deleted) { if (ui.deleted) back() }
    // showSnackbar suspends until the bar is dismissed or times out, and only then is noticeShown
    // called. The same text arriving twice in a row does not relaunch the effect, because the key
    // is unchanged.
    LaunchedEffect(ui.notice) { ui.notice?.let { snackbar.showSnackbar(it); vm.noticeShown() } }

    // Opens the system chooser for a plain-text ACTION_SEND; the null title leaves the chooser's
    // default heading.
    val share = { text: String -> context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)) }
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The video is read inside the column, so the top bar and error line still show while
            // it is null.
            val v = ui.video
            GlassTopBar(v?.title ?: "", back, subtitle = v?.let { formatDate(it.uploadedAt) })
            ErrorLine(ui.error)
            // With no video, a spinner shows while loading and a retry button that calls load()
            // shows otherwise. return@Column skips the rest of the column, but the snackbar host
            // after it is still composed.
            if (v == null) {
                if (ui.loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                else GhostButton({ vm.load() }, content = ComposableSingletons.retryLabel)
                return@Column
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                StatusChip(v.status, v.progress)
                if (v.blocked != null) BlockedChip()
            }
            // An open player source takes priority over the thumbnail. Retry replays at the
            // current ui.quality, whereas tapping the thumbnail calls play() with no argument. The
            // thumbnail is ignored while busy.
            val source = ui.playerSource
            if (source != null) {
                InlinePlayer(source, retry = { vm.play(ui.quality) }, close = vm::closePlayer)
            } else if (v.playable) {
                Box(
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).clickable(enabled = !ui.busy) { vm.play() },
                    contentAlignment = Alignment.Center,
                ) {
                    Thumbnail(v.thumbnail, v.length, Modifier.fillMaxSize())
                    PlayBadge(ui.busy)
                }
            }
            // The pills start with HLS, shown as quality_auto, followed by mp4Qualities of the
            // resolutions. A pill is selected only while a player is open and its quality equals
            // ui.quality, and tapping any pill calls play with that quality.
            if (v.playable) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (listOf(HLS) + mp4Qualities(v.resolutions)).forEach { q ->
                    FilterPill(if (q == HLS) stringResource(R.string.quality_auto) else q, ui.playerSource != null && ui.quality == q, { vm.play(q) })
                }
            }
            // The size and length rows appear only when their values are non-null, and a null or
            // blank description is dropped.
            Panel {
                KeyValue(stringResource(R.string.metric_views), formatCount(v.views), R.drawable.lc_eye)
                v.size?.let { KeyValue(stringResource(R.string.video_size), formatBytes(it), R.drawable.lc_file_text) }
                v.length?.let { KeyValue(stringResource(R.string.video_length), formatDuration(it), R.drawable.lc_hourglass) }
                v.description?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
            }
            Panel {
                // The segment index maps straight back into RANGES, so tapping the second segment
                // calls loadStats("30d").
                SegmentedControl(RANGES.map { stringResource(R.string.reports_days, it.removeSuffix("d").toInt()) }, RANGES.indexOf(ui.range), { vm.loadStats(RANGES[it]) })
                ui.stats?.let { DayAreaChart(it.days) }
            }
            if (v.playable) Panel {
                // The download quality comes from pickQuality over the resolutions, not from the
                // pill chosen for playback. The value DownloadButton hands to its callback is
                // passed through as download's second argument.
                DownloadButton(vm.downloadKey, v.title, stringResource(R.string.download_start)) { vm.download(pickQuality(v.resolutions), it) }
            }
            Panel {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.video_in_catalog), Modifier.weight(1f))
                    // The switch shows the loaded inCatalog value, not local state, so it only
                    // moves once the state updates. The notice is chosen at tap time from the
                    // requested position.
                    Switch(v.inCatalog, { vm.setInCatalog(it, if (it) listedNotice else unlistedNotice) }, enabled = !ui.busy)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The folder name is found by matching ids in the folder list. A null list or
                    // no matching id, including a null folderId, shows folder_none.
                    Text(folders?.items?.firstOrNull { it.id == v.folderId }?.name ?: stringResource(R.string.folder_none), Modifier.weight(1f))
                    TextButton({ moving = true }, content = ComposableSingletons.moveLabel)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons go through the same share chooser: the first sends embedUrl and the
                // second sends embedCode.
                GhostButton({ share(v.embedUrl) }, content = ComposableSingletons.shareButtonLabel)
                GhostButton({ share(v.embedCode) }) { Text(stringResource(R.string.share_embed)) }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GhostButton({ editing = true }) { ComposableSingletons.editIcon(); Text(stringResource(R.string.edit_title)) }
                GhostButton({ deleting = true }, danger = true, content = ComposableSingletons.deleteButtonLabel)
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // The dialogs need a loaded video. Returning here leaves any set flag untouched, so the dialog
    // appears once the video loads.
    val v = ui.video ?: return
    if (editing) {
        // The fields are seeded from the video when the dialog first enters composition and are
        // then kept by rememberSaveable. Closing and reopening the dialog seeds them again from
        // the current title and description.
        var title by rememberSaveable { mutableStateOf(v.title) }
        var description by rememberSaveable { mutableStateOf(v.description.orEmpty()) }
        // Save sends the trimmed text along with a callback that clears editing, so the dialog
        // stays open with ui.error shown inside until save invokes that callback. Save is disabled
        // while busy.
        AlertDialog(
            onDismissRequest = { editing = false },
            icon = ComposableSingletons.editIcon,
            title = ComposableSingletons.editTitle,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(title, { title = it }, label = ComposableSingletons.titleFieldLabel, singleLine = true)
                    OutlinedTextField(description, { description = it }, label = ComposableSingletons.descriptionFieldLabel, minLines = 3)
                    ErrorLine(ui.error)
                }
            },
            confirmButton = { TextButton({ vm.save(title.trim(), description.trim()) { editing = false } }, enabled = !ui.busy, content = ComposableSingletons.saveLabel) },
            dismissButton = { TextButton({ editing = false }, content = ComposableSingletons.editCancelLabel) },
        )
    }
    // Confirming clears the flag before calling delete(). Leaving the screen is then left to the
    // deleted effect above.
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        icon = ComposableSingletons.deleteIcon,
        title = ComposableSingletons.deleteTitle,
        text = ComposableSingletons.deleteBody,
        confirmButton = { TextButton({ deleting = false; vm.delete() }, content = ComposableSingletons.deleteConfirmLabel) },
        dismissButton = { TextButton({ deleting = false }, content = ComposableSingletons.deleteCancelLabel) },
    )
    // The picker receives the current folderId. Choosing a folder closes the picker first, then
    // calls move with the moved notice.
    if (moving) FolderPicker(folders, v.folderId, { moving = false }) { folder ->
        moving = false
        vm.move(folder, movedNotice)
    }
}
