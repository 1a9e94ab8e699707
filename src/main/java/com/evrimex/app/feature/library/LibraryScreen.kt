/*
 * Renders a video library screen driven by the view model's `ui` state flow. Above a
 * pull-to-refresh list sits either a header with search, folder, status and sort filters or, while
 * selecting, a bar of bulk actions. Filter chips build a `copy` of the current `VideoFilter` and
 * pass it to `setFilter`, and row taps go straight to view model methods. Scroll position is
 * streamed to a `LoadMoreCollector` for paging, and notices become one-shot snackbars acknowledged
 * through `noticeShown`. Bulk delete and move pass through a confirm dialog or `FolderPicker` and
 * hand the view model a plural-formatting callback for their outcome message.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evrimex.app.R
import com.evrimex.app.core.network.Folders
import com.evrimex.app.core.ui.ButtonLabel
import com.evrimex.app.core.ui.EmptyState
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.FilterPill
import com.evrimex.app.core.ui.GhostButton
import com.evrimex.app.core.ui.GlassSearchField
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.RoundIconButton
import com.evrimex.app.core.ui.errorText
import com.evrimex.app.core.ui.glassPanel
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Sentinel id for the "all folders" menu entry, which `pick` turns into `null` (no folder filter);
 * the string "0" instead means videos that sit in no folder.
 */
private const val ALL = "__all__"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    vm: LibraryViewModel,
    folders: Folders?,
    openVideo: (String) -> Unit,
    openFolders: () -> Unit,
) {
    // Collecting with lifecycle stops state updates while the screen is below the started state,
    // so recomposition follows only visible changes.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val list = rememberLazyListState()
    val snackbar = remember { SnackbarHostState() }
    // Both dialog flags are saveable, so an open delete confirmation or folder picker survives
    // configuration changes.
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    var showFolderPicker by rememberSaveable { mutableStateOf(false) }
    val r = LocalResources.current
    // Built once per `Resources` instance so the view model gets a stable callback. For ok = 3 and
    // fail = 0 it returns only the `bulk_done` plural; for ok = 3 and fail = 2 it appends a space
    // and the `bulk_failed` plural for 2.
    val msg: (Int, Int) -> String = remember(r) {
        { ok: Int, fail: Int ->
            r.getQuantityString(R.plurals.bulk_done, ok, ok) +
                if (fail > 0) " " + r.getQuantityString(R.plurals.bulk_failed, fail, fail) else ""
        }
    }

    // Keyed on the list state, so a single collector runs for the life of this list and is
    // restarted only if the state object changes.
    LaunchedEffect(list) {
        // Reports the last visible index (null when nothing is visible) and the total count;
        // distinctUntilChanged keeps scrolling within a row from calling the view model again.
        snapshotFlow { list.layoutInfo.visibleItemsInfo.lastOrNull()?.index to list.layoutInfo.totalItemsCount }
            .distinctUntilChanged()
            .collect(LoadMoreCollector(vm))
    }

    // Restarts whenever `notice` changes; `showSnackbar` suspends until the snackbar goes away,
    // then `noticeShown` is called. A newer notice cancels this effect first, so the earlier one
    // is never acknowledged here.
    LaunchedEffect(ui.notice) {
        ui.notice?.let {
            snackbar.showSnackbar(it)
            vm.noticeShown()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The selection bar replaces the whole header, so filters and search are unreachable
            // until the selection is cleared.
            if (ui.selecting) SelectionBar(
                count = ui.selected.size,
                busy = ui.busy,
                onClose = vm::clearSelection,
                onAll = vm::selectAll,
                onMove = { showFolderPicker = true },
                onDelete = { confirmDelete = true },
            ) else Header(ui, vm, folders, openFolders)

            // The inline error is shown only when items exist; with an empty list the same error
            // is shown full-screen by the `when` below, so it never appears twice.
            ErrorLine(if (ui.items.isEmpty()) null else ui.error, Modifier.padding(horizontal = 16.dp))

            // The refresh indicator spins only when items are already shown; the first load uses
            // the centred spinner, so the two never appear together.
            PullToRefreshBox(
                isRefreshing = ui.loading && ui.items.isNotEmpty(),
                onRefresh = { vm.reload(true) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // Branch order matters: loading is tested before error, so a retry with a stale
                // error still shows the spinner rather than the error screen.
                when {
                    ui.loading && ui.items.isEmpty() -> Box(Modifier.fillMaxSize()) {
                        CircularProgressIndicator(Modifier.align(Alignment.Center), color = Layar.cyan)
                    }
                    ui.error != null && ui.items.isEmpty() -> Empty(errorText(ui.error!!), stringResource(R.string.action_retry)) { vm.reload() }
                    // A filter equal to `VideoFilter(folder = current folder)` differs from the
                    // defaults only in folder, so an empty result means the folder itself is
                    // empty; any other query, status or sort shows the "no match" text.
                    ui.items.isEmpty() -> Empty(
                        stringResource(if (ui.filter == VideoFilter(folder = ui.filter.folder)) R.string.library_empty else R.string.library_no_match),
                        null,
                    ) {}
                    else -> LazyColumn(
                        state = list,
                        contentPadding = PaddingValues(start = 18.dp, end = 18.dp, top = 6.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Rows are keyed by video code so item state and scroll position follow
                        // the same video across reloads. A tap toggles selection while selecting
                        // and otherwise opens the video; a long press always toggles.
                        items(ui.items, key = { it.code }) { v ->
                            VideoRow(
                                v = v,
                                selected = v.code in ui.selected,
                                onClick = { if (ui.selecting) vm.toggle(v.code) else openVideo(v.code) },
                                onLongClick = { vm.toggle(v.code) },
                            )
                        }
                        // A trailing spinner item is shown while the next page loads.
                        if (ui.loadingMore) item { Box(Modifier.fillMaxWidth().padding(16.dp), Alignment.Center) { CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp, color = Layar.cyan) } }
                    }
                }
            }
        }
        SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }

    // Both buttons close the dialog first; confirming hands `msg` to the view model so the outcome
    // snackbar can report success and failure counts.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        title = { Text(pluralStringResource(R.plurals.delete_videos_title, ui.selected.size, ui.selected.size)) },
        text = { Text(stringResource(R.string.delete_videos_body)) },
        confirmButton = { TextButton({ confirmDelete = false; vm.deleteSelected(msg) }) { Text(stringResource(R.string.action_delete)) } },
        dismissButton = { TextButton({ confirmDelete = false }) { Text(stringResource(R.string.action_cancel)) } },
    )
    // `current = null` makes the picker start on the "No folder" entry every time it opens for a
    // bulk move.
    if (showFolderPicker) FolderPicker(
        folders = folders,
        current = null,
        onDismiss = { showFolderPicker = false },
        onPick = { folder ->
            showFolderPicker = false
            vm.moveSelected(folder, msg)
        },
    )
}

/**
 * The subtitle count is hidden during the first load so a zero total is not shown before any data
 * arrives.
 */
@Composable
private fun Header(ui: LibraryUi, model: LibraryViewModel, folders: Folders?, openFolders: () -> Unit) {
    Column(
        Modifier.padding(start = 18.dp, end = 18.dp, top = 16.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        GlassTopBar(
            title = stringResource(R.string.library_title),
            subtitle = if (ui.loading && ui.items.isEmpty()) null else pluralStringResource(R.plurals.videos_count, ui.total, ui.total),
            trailing = { RoundIconButton(R.drawable.lc_folder, stringResource(R.string.folders_manage), openFolders) },
        )
        GlassSearchField(
            value = ui.filter.query,
            onValueChange = model::search,
            placeholder = stringResource(R.string.library_search),
        )
        // Status keys are sent unchanged as `VideoFilter.status`; a pill is highlighted when the
        // filter's status equals its key, so "all" lights up only when the status is literally
        // "all".
        val statuses = listOf("all" to R.string.filter_all, "ready" to R.string.status_ready, "processing" to R.string.filter_processing, "failed" to R.string.status_failed)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            item { FolderChip(ui.filter.folder, folders, { fd -> model.setFilter(ui.filter.copy(folder = fd)) }, openFolders) }
            items(statuses) { (key, label) ->
                FilterPill(stringResource(label), ui.filter.status == key, { model.setFilter(ui.filter.copy(status = key)) })
            }
            item { SortChip(ui.filter) { model.setFilter(it) } }
        }
    }
}

@Composable
private fun FolderChip(current: String?, folders: Folders?, onPick: (String?) -> Unit, openFolders: () -> Unit) {
    var open by remember { mutableStateOf(false) }
    // `null` means no folder filter and "0" means unfiled; any other id is looked up by name,
    // falling back to a generic label while folders are not loaded or the id is unknown.
    val label = when (current) {
        null -> stringResource(R.string.folder_all)
        "0" -> stringResource(R.string.folder_none)
        else -> folders?.items?.firstOrNull { it.id == current }?.name ?: stringResource(R.string.folder_one)
    }
    Box {
        // The chip counts as active whenever any folder filter is set, including "0".
        FilterPill(label, active = current != null, onClick = { open = true }, leading = R.drawable.lc_folder, trailingChevron = true)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Closes the menu and maps the "all folders" entry to no folder filter.
            val pick: (String) -> Unit = { id -> open = false; onPick(if (id == ALL) null else id) }
            // File counts are appended only once folder data is available; before that the entries
            // show labels alone.
            DropdownMenuItem(
                { Text(stringResource(R.string.folder_all) + (folders?.let { " (${it.filesTotal})" } ?: "")) },
                { pick(ALL) },
            )
            DropdownMenuItem(
                { Text(stringResource(R.string.folder_none) + (folders?.let { " (${it.filesRoot})" } ?: "")) },
                { pick("0") },
            )
            // Each listed folder passes its own id, which becomes the folder filter directly.
            folders?.items?.forEach { f -> DropdownMenuItem({ Text("${f.name} (${f.files})") }, { pick(f.id) }) }
            // The manage entry closes the menu and navigates without changing the filter.
            DropdownMenuItem({ Text(stringResource(R.string.folders_manage)) }, { open = false; openFolders() })
        }
    }
}

/**
 * The sort chip maps a (sort, dir) pair in the filter to one of a fixed set of options and writes
 * the chosen pair back through `onChange`.
 */
@Composable
private fun SortChip(filter: VideoFilter, onChange: (VideoFilter) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val options = listOf(
        Triple("date", "desc", R.string.sort_newest),
        Triple("date", "asc", R.string.sort_oldest),
        Triple("views", "desc", R.string.sort_views),
        Triple("title", "asc", R.string.sort_title),
        Triple("size", "desc", R.string.sort_size),
        Triple("duration", "desc", R.string.sort_duration),
    )
    // Combinations not in the list fall back to the first option. For example, sort = "views" with
    // dir = "asc" shows "newest" and leaves the chip inactive.
    val cur = options.firstOrNull { it.first == filter.sort && it.second == filter.dir } ?: options.first()
    Box {
        // Active means any sort other than the first, newest-first option.
        FilterPill(stringResource(cur.third), active = cur != options.first(), onClick = { open = true }, leading = R.drawable.lc_chart_column, trailingChevron = true)
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { (s, d, label) ->
                DropdownMenuItem({ Text(stringResource(label)) }, { open = false; onChange(filter.copy(sort = s, dir = d)) })
            }
        }
    }
}

/**
 * While `busy` is true a spinner shows and select-all, move and delete are disabled; cancel stays
 * enabled.
 */
@Composable
private fun SelectionBar(count: Int, busy: Boolean, onClose: () -> Unit, onAll: () -> Unit, onMove: () -> Unit, onDelete: () -> Unit) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 12.dp).fillMaxWidth().glassPanel(18.dp).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClose) { Icon(painterResource(R.drawable.lc_x), stringResource(R.string.action_cancel)) }
        Text(pluralStringResource(R.plurals.selected_count, count, count), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
        if (busy) CircularProgressIndicator(Modifier.padding(8.dp))
        TextButton(onAll, enabled = !busy) { Text(stringResource(R.string.select_all)) }
        TextButton(onMove, enabled = !busy) { Text(stringResource(R.string.move_to_folder)) }
        IconButton(onDelete, enabled = !busy) { Icon(painterResource(R.drawable.lc_trash), stringResource(R.string.action_delete), tint = Layar.danger) }
    }
}

/**
 * Wrapped in a full-size `LazyColumn` so the pull-to-refresh gesture, which reacts to nested
 * scrolling, still works on empty and error screens. `onAction` is used only when `action` is
 * non-null.
 */
@Composable
private fun Empty(text: String, action: String?, onAction: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        item {
            if (action != null) EmptyState(R.drawable.lc_clapperboard, text, action = { GhostButton(onAction) { ButtonLabel(R.drawable.lc_refresh_cw, action) } })
            else EmptyState(R.drawable.lc_clapperboard, text)
        }
    }
}

/** Pick a target folder (id or null for "No folder") with an initial highlight. */
@Composable
fun FolderPicker(
    folders: Folders?,
    current: String?,
    onDismiss: () -> Unit,
    onPick: (String?) -> Unit,
) {
    // "0" stands for "No folder" inside the picker so every radio row has a non-null key; it is
    // turned back into `null` when the choice is saved.
    var selected by rememberSaveable { mutableStateOf(current ?: "0") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.folder_picker_title)) },
        text = {
            val options = listOf("0" to null) + (folders?.items.orEmpty().map { it.id to it.name })
            LazyColumn {
                // The "No folder" row always comes first, followed by the loaded folders in their
                // given order; with no folder data only that row is offered.
                items(options, key = { it.first }) { (id, name) ->
                    Row(
                        Modifier.fillMaxWidth().clickable { selected = id }.padding(vertical = 2.dp),
                        Arrangement.spacedBy(8.dp), Alignment.CenterVertically,
                    ) {
                        // Tapping either the row or its radio button selects the same id, so the
                        // whole row is a single target.
                        RadioButton(selected = selected == id, onClick = { selected = id })
                        Text(name ?: stringResource(R.string.folder_none))
                    }
                }
            }
        },
        confirmButton = { TextButton({ onPick(if (selected == "0") null else selected) }) { Text(stringResource(R.string.action_save)) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(R.string.action_cancel)) } },
    )
}
