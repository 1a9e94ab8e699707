/*
 * Builds the upload screen: picking video files or accepting shared ones, choosing a target
 * folder, a Wi-Fi-only toggle, a notification-permission prompt, the per-user upload queue with
 * progress cards, and a URL import form. Picked or shared URIs all go through the local add
 * function, which calls c.uploads.enqueue on the IO dispatcher and shows whatever it rejects.
 * Queue, Wi-Fi flag, folders and shared URIs are collected from flows on c, so every change made
 * through c.uploads or c.library shows up here on recomposition. Cancelling an upload is a
 * two-step flow through the selected state and a confirmation dialog.
 */
package com.evrimex.app.feature.upload

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrimex.app.AppContainer
import com.evrimex.app.R
import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.AppConfig
import com.evrimex.app.core.ui.BusyButton
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.Field
import com.evrimex.app.core.ui.FilterPill
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassCard
import com.evrimex.app.core.ui.GradientButton
import com.evrimex.app.core.ui.GradientMeter
import com.evrimex.app.core.ui.GradientText
import com.evrimex.app.core.ui.IconBadge
import com.evrimex.app.core.ui.LIcon
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.Panel
import com.evrimex.app.core.ui.SectionHeader
import com.evrimex.app.core.ui.accentGradient
import com.evrimex.app.core.ui.formatBytes
import com.evrimex.app.core.ui.glassPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URI

@Composable
fun UploadScreen(
    c: AppContainer,
    userId: String,
    config: AppConfig,
    openVideo: (String) -> Unit,
) {
    val queue by c.uploads.items.collectAsStateWithLifecycle()
    val items = queue.filter { it.userId == userId }
    val wifiOnly by c.uploads.wifiOnly.collectAsStateWithLifecycle()
    val folders by c.library.folders.collectAsStateWithLifecycle()
    val shared by c.shared.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Saved across configuration changes, so the chosen target folder survives rotation; null
    // means the root folder.
    val folderState = rememberSaveable { mutableStateOf<String?>(null) }
    var folderId by folderState
    var folderMenu by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }
    // Holds only the rejections from the latest enqueue call, never an accumulated history.
    var rejected by remember { mutableStateOf<List<Rejected>>(emptyList()) }
    var selected by remember { mutableStateOf<UploadItem?>(null) }
    // Below Android 13 (TIRAMISU) there is no POST_NOTIFICATIONS runtime permission, so this
    // starts as true and the prompt button never appears.
    var notifyGranted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // The callback writes the user's answer straight back, so a grant hides the prompt and a
    // denial leaves it showing.
    val notifyLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            notifyGranted = it
        }

    // Enqueues the picked files off the main thread; ignored while a previous batch is still being added.
    fun add(uris: List<Uri>) {
        // The adding flag doubles as a lock: with a batch still in flight, a second pick or shared
        // batch is dropped rather than queued.
        if (adding || uris.isEmpty()) return
        adding = true
        scope.launch {
            try {
                // folderId is read when this block runs, so files go to whichever folder is
                // selected at that moment.
                val result = withContext(Dispatchers.IO) { addUploads(c, uris, userId, config, folderState) }
                // Replaces the previous list, so an empty result clears the red rejection message.
                rejected = result
            } finally {
                // Runs even when enqueue throws, so the picker and shared button never stay
                // disabled after a failure.
                adding = false
            }
        }
    }

    val pickLauncher =
        rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
        ) { uris ->
            add(uris)
        }

    // Keyed on userId: it runs on first composition and again only when the signed-in user
    // changes, which cancels the previous run.
    LaunchedEffect(userId) {
        c.library.loadFolders()
        c.uploads.signedIn(userId)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { Text(stringResource(R.string.upload_title), style = MaterialTheme.typography.headlineSmall) }
        item {
            // Modifier order sets the layout: the gradient fills the whole card, the dashed border
            // is drawn 12dp inside it, the tap area covers only that bordered region, and content
            // gets a further 22dp of padding.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .glassPanel(24.dp)
                        .background(
                            Brush.linearGradient(
                                listOf(Layar.violet.copy(alpha = 0.2f), Layar.cyan.copy(alpha = 0.08f)),
                            ),
                        )
                        .padding(12.dp)
                        .dashedBorder()
                        .clickable(enabled = !adding) { pickLauncher.launch(arrayOf("video/*")) }
                        .padding(22.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IconBadge(R.drawable.lc_cloud_upload, size = 64.dp)
                Text(
                    stringResource(R.string.upload_hero),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    stringResource(R.string.upload_hero_body),
                    color = Layar.muted,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodySmall,
                )
                Box {
                    val label = stringResource(R.string.upload_folder)
                    // Falls back to the root label when folders have not loaded, no folder is
                    // chosen, or the chosen id is absent from the current list.
                    val name =
                        folders?.items?.firstOrNull { it.id == folderId }?.name
                            ?: stringResource(R.string.upload_root)
                    // The second argument highlights the pill only when a specific folder is
                    // selected.
                    FilterPill(
                        "$label: $name",
                        folderId != null,
                        { folderMenu = true },
                        Modifier,
                        R.drawable.lc_folder,
                        true,
                    )
                    // The first entry always resets to the root folder; the loaded folders follow
                    // it in list order.
                    DropdownMenu(folderMenu, { folderMenu = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.upload_root)) },
                            onClick = {
                                folderId = null
                                folderMenu = false
                            },
                        )
                        folders?.items?.forEach { folder ->
                            DropdownMenuItem(
                                text = { Text(folder.name) },
                                onClick = {
                                    folderId = folder.id
                                    folderMenu = false
                                },
                            )
                        }
                    }
                }
                // Opens the same video-only document picker as tapping the card, and shows the
                // busy state while add is running.
                BusyButton(stringResource(R.string.upload_pick), adding, { pickLauncher.launch(arrayOf("video/*")) })
                // Shows the server-configured size limit from config.upload.maxBytes in
                // human-readable form.
                Text(
                    stringResource(R.string.upload_limit, formatBytes(config.upload.maxBytes)),
                    color = Layar.muted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        item {
            GlassCard(shape = RoundedCornerShape(20.dp)) {
                Row(
                    modifier = Modifier.padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconBadge(R.drawable.lc_globe)
                    Column(modifier = Modifier.weight(1f)) {
                        Text(stringResource(R.string.upload_wifi), style = MaterialTheme.typography.titleSmall)
                        Text(
                            stringResource(R.string.upload_wifi_body),
                            style = MaterialTheme.typography.bodySmall,
                            color = Layar.muted,
                        )
                    }
                    // The switch shows the wifiOnly flow and does not keep its own state; it moves
                    // only after setWifiOnly causes the flow to emit.
                    Switch(
                        wifiOnly,
                        { c.uploads.setWifiOnly(it) },
                        colors =
                            SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = Layar.violet,
                                uncheckedTrackColor = Layar.glass,
                                uncheckedBorderColor = Layar.stroke,
                            ),
                    )
                }
            }
        }
        // Only composed while permission is missing; once the launcher reports a grant, this item
        // disappears.
        if (!notifyGranted) {
            item {
                GhostButton(
                    {
                        // Keeps the permission request limited to Android 13 and later, where the
                        // permission exists.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                    Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.upload_notify)) }
            }
        }
        // c.shared holds URIs handed to the app from outside; the card appears only while that
        // list is non-empty.
        if (shared.isNotEmpty()) {
            item {
                GlassCard {
                    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.upload_shared), style = MaterialTheme.typography.bodySmall)
                        GradientButton(
                            {
                                // The list is copied and c.shared is cleared before enqueueing, so
                                // the card disappears at once and the same URIs cannot be offered
                                // twice.
                                val uris = shared
                                c.shared.value = emptyList()
                                add(uris)
                            },
                            enabled = !adding,
                        ) { Text(stringResource(R.string.upload_shared_action)) }
                    }
                }
            }
        }
        // All rejections are joined into one red line; with the default separator, two files give
        // something like "a.mp4 · reason, b.txt · reason".
        if (rejected.isNotEmpty()) {
            item {
                Text(
                    stringResource(
                        R.string.upload_rejected,
                        rejected.joinToString {
                            // An exhaustive when over Rejected.Reason, so a new reason value fails
                            // to compile until it gets a message here.
                            val reason =
                                when (it.reason) {
                                    Rejected.Reason.UNREADABLE -> R.string.upload_unreadable
                                    Rejected.Reason.TYPE -> R.string.upload_type
                                    Rejected.Reason.TOO_LARGE -> R.string.upload_large
                                    Rejected.Reason.EMPTY -> R.string.upload_zero
                                }
                            "${it.name} \u00b7 ${resources.getString(reason)}"
                        },
                    ),
                    color = Layar.danger,
                )
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.upload_queue), style = MaterialTheme.typography.titleMedium)
                    Text(
                        stringResource(R.string.upload_active, items.count { it.active }),
                        color = Layar.cyan,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The clear action is offered only when at least one of this user's items has
                // finished.
                if (items.any { it.state == UploadState.DONE }) {
                    TextButton({ c.uploads.clearFinished() }) { Text(stringResource(R.string.upload_clear)) }
                }
            }
        }
        // The empty panel shows instead of cards; the import card below is shown in either case.
        if (items.isEmpty()) {
            item {
                Panel {
                    Text(
                        stringResource(R.string.no_active_uploads),
                        color = Layar.muted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                    )
                }
            }
        }
        // Keyed by upload id, so each row keeps its own state when items are added, removed or
        // reordered.
        items(items, key = { it.id }) { item ->
            UploadCard(
                item = item,
                pause = { c.uploads.pause(item.id) },
                resume = { c.uploads.resume(item.id) },
                cancel = { selected = item },
                open = { item.code?.let(openVideo) },
            )
        }
        item { ImportCard(c, folderId, openVideo) }
        item { Spacer(Modifier.height(24.dp)) }
    }
    // The dialog stays up while selected is non-null; only its confirm button cancels, by the
    // captured item's id, and every button or dismissal clears selected.
    selected?.let {
        AlertDialog(
            onDismissRequest = { selected = null },
            confirmButton = {
                TextButton({
                    c.uploads.cancel(it.id)
                    selected = null
                }) { Text(stringResource(R.string.cancel)) }
            },
            dismissButton = { TextButton({ selected = null }) { Text(stringResource(R.string.keep)) } },
            title = { Text(stringResource(R.string.upload_cancel_title)) },
            text = { Text(stringResource(R.string.upload_cancel_body)) },
        )
    }
}

/**
 * Draws one queue entry: a progress ring with a state icon, title and status text, percentage,
 * linear meter, byte counts, any error, and the action buttons for its state. State picks the
 * tint, icon, label and buttons, and progress drives the ring, the percentage and the meter alike.
 */
@Composable
internal fun UploadCard(
    item: UploadItem,
    pause: () -> Unit,
    resume: () -> Unit,
    cancel: () -> Unit,
    open: () -> Unit,
) {
    // QUEUED and UPLOADING both fall into else and use cyan.
    val tint =
        when (item.state) {
            UploadState.DONE -> Layar.ok
            UploadState.FAILED -> Layar.danger
            UploadState.PAUSED -> Layar.muted
            else -> Layar.cyan
        }
    Panel(padding = 10.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                // A determinate indicator fixed at 1f in a faint color acts as the full background
                // track under the gradient arc.
                CircularProgressIndicator({ 1f }, Modifier.fillMaxSize(), color = Color.White.copy(0.08f), strokeWidth = 4.dp)
                Canvas(Modifier.fillMaxSize()) {
                    val width = 4.dp.toPx()
                    // Progress maps to degrees: 0.25 gives a 90° sweep, starting from -90° (twelve
                    // o'clock) and running clockwise.
                    val sweep = item.progress * 360f
                    drawArc(
                        Brush.sweepGradient(listOf(Layar.violet, Layar.cyan, Layar.violet)),
                        -90f,
                        sweep,
                        false,
                        topLeft = Offset(width / 2, width / 2),
                        size = Size(size.width - width, size.height - width),
                        style = Stroke(width, cap = StrokeCap.Round),
                    )
                }
                LIcon(
                    when (item.state) {
                        UploadState.DONE -> R.drawable.lc_circle_check
                        UploadState.FAILED -> R.drawable.lc_circle_alert
                        UploadState.PAUSED -> R.drawable.lc_hourglass
                        else -> R.drawable.lc_upload
                    },
                    tint = tint,
                    size = 18.dp,
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleSmall)
                Text(
                    stringResource(
                        when (item.state) {
                            // This when has no else branch, so these five values are the whole of
                            // UploadState.
                            UploadState.QUEUED -> R.string.upload_queued
                            UploadState.UPLOADING -> R.string.upload_running
                            UploadState.PAUSED -> R.string.upload_paused
                            UploadState.FAILED -> R.string.upload_failed
                            UploadState.DONE -> R.string.upload_done
                        },
                    ),
                    color = tint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // toInt truncates, so 0.999 shows 99% and 100% appears only at full progress.
            GradientText("${(item.progress * 100).toInt()}%", MaterialTheme.typography.titleMedium)
        }
        // Failed uploads switch the meter to a pink-to-danger gradient; every other state uses the
        // shared accent gradient.
        GradientMeter(item.progress, brush = if (item.state == UploadState.FAILED) Brush.horizontalGradient(listOf(Layar.pink, Layar.danger)) else accentGradient)
        Text("${formatBytes(item.sent)} / ${formatBytes(item.size)}", color = Layar.muted, style = MaterialTheme.typography.labelSmall)
        item.error?.let { Text(it, color = Layar.danger, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // DONE offers play, PAUSED and FAILED offer resume through the same button, and QUEUED
            // or UPLOADING offer pause.
            when (item.state) {
                UploadState.DONE -> GradientButton(open) { LIcon(R.drawable.lc_play, tint = Color.White, size = 14.dp); Text(stringResource(R.string.play_now)) }
                UploadState.PAUSED, UploadState.FAILED -> GradientButton(resume) { LIcon(R.drawable.lc_play, tint = Color.White, size = 14.dp); Text(stringResource(R.string.continue_upload)) }
                else -> GhostButton(pause) { LIcon(R.drawable.lc_pause, size = 14.dp); Text(stringResource(R.string.pause)) }
            }
            // A finished upload shows no cancel button; every other state does.
            if (item.state != UploadState.DONE) {
                GhostButton(cancel, danger = true) { LIcon(R.drawable.lc_x, size = 14.dp); Text(stringResource(R.string.cancel)) }
            }
        }
    }
}

/**
 * Draws a rounded dashed outline with a violet-to-cyan gradient, sized to the node at this point
 * in the modifier chain, so in the hero card it sits inside the 12dp padding.
 */
private fun Modifier.dashedBorder(): Modifier =
    drawBehind {
        // Dashes are 10dp drawn and 7dp gap, with a 1.5dp stroke centred on the outline edge.
        val stroke = Stroke(
            width = 1.5.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10.dp.toPx(), 7.dp.toPx())),
        )
        drawRoundRect(
            Brush.linearGradient(listOf(Layar.violet, Layar.cyan)),
            cornerRadius = CornerRadius(18.dp.toPx()),
            style = stroke,
        )
    }

/**
 * Lets the user import a video from a web URL into the current folder. The URL is checked locally
 * for an http or https scheme and a host before c.library.importUrl is called. On success the
 * returned id is stored against its URL in the url_imports shared preferences, and a link to open
 * it is shown.
 */
@Composable
private fun ImportCard(
    c: AppContainer,
    folderId: String?,
    openVideo: (String) -> Unit,
) {
    // URL, title and the done id survive configuration changes; busy and error start fresh.
    val urlState = rememberSaveable { mutableStateOf("") }
    var url by urlState
    val titleState = rememberSaveable { mutableStateOf("") }
    var title by titleState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<ApiError?>(null) }
    var error by errorState
    val doneState = rememberSaveable { mutableStateOf<String?>(null) }
    var done by doneState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val resources = LocalResources.current
    // The preferences file maps each imported id to the URL it came from.
    val prefs = remember { context.getSharedPreferences("url_imports", Context.MODE_PRIVATE) }

    GlassCard(shape = RoundedCornerShape(22.dp)) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SectionHeader(stringResource(R.string.upload_import), icon = R.drawable.lc_link)
            Text(
                stringResource(R.string.upload_import_body),
                color = Layar.muted,
                style = MaterialTheme.typography.bodySmall,
            )
            Field(
                url,
                {
                    url = it
                    // Editing the URL hides the previous success message and its open button.
                    done = null
                },
                stringResource(R.string.upload_url),
                keyboard = KeyboardType.Uri,
            )
            Field(title, { title = it }, stringResource(R.string.upload_url_title))
            ErrorLine(error)
            BusyButton(stringResource(R.string.upload_import_action), busy, {
                // Syntax errors from URI become null, which falls through to the validation error
                // below.
                val uri = runCatching { URI(url.trim()) }.getOrNull()
                val host = uri?.host
                if (uri?.scheme in listOf("http", "https") && host != null && host.isNotBlank()) {
                    busy = true
                    error = null
                    scope.launch {
                        // folderId is the folder chosen in the hero card. Setting done shows the
                        // success line and open button; busy is cleared whatever the outcome.
                        importCardSubmit(c, prefs, folderId, urlState, titleState, doneState, errorState, busyState)
                    }
                } else {
                    // Client-side validation reuses ApiError with code 422 so ErrorLine can show
                    // it like a server error; no request is sent.
                    error = ApiError(422, "validation", resources.getString(R.string.upload_bad_url))
                }
            })
            // The open button passes the id returned by the import to openVideo.
            done?.let { id ->
                Text(stringResource(R.string.upload_import_done), color = Layar.ok)
                GhostButton({ openVideo(id) }) { Text(stringResource(R.string.upload_open)) }
            }
        }
    }
}
