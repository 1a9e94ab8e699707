/*
 * Shows the folder list from two view-model flows: ui supplies busy, loading and error, and
 * folders stays null until the first list arrives. Tapping a row calls open with that folder's id,
 * or "0" for the root entry that holds videos outside any folder. Two local states drive the
 * dialogs: edit selects the create or rename dialog, and deleting holds the id of the folder
 * awaiting confirmation. Every action calls vm.errorShown() before opening a dialog. Saving hands
 * the view model a callback that clears edit, so the dialog closes only when that callback runs.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evrimex.app.R
import com.evrimex.app.core.ui.ErrorLine
import com.evrimex.app.core.ui.GlassTopBar
import com.evrimex.app.core.ui.IconBadge
import com.evrimex.app.core.ui.Layar
import com.evrimex.app.core.ui.RoundIconButton
import com.evrimex.app.core.ui.glassPanel

/** Folder management screen: create, rename, delete empty folders, and open a
 * folder to browse its videos. */
@Composable
fun FoldersScreen(
    vm: FoldersViewModel,
    back: () -> Unit,
    open: (folderId: String) -> Unit,
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the STARTED state.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val folders by vm.folders.collectAsStateWithLifecycle()
    // edit uses plain remember and is lost when the activity is recreated, while deleting is a
    // String kept with rememberSaveable and survives.
    var edit by remember { mutableStateOf<NameEdit?>(null) }
    var deleting by rememberSaveable { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize().padding(top = 12.dp)) {
        GlassTopBar(
            stringResource(R.string.folders_title),
            back,
            trailing = {
                RoundIconButton(
                    R.drawable.lc_plus,
                    stringResource(R.string.folder_new),
                    {
                        // Clearing the error first stops an earlier failure from appearing inside
                        // the dialog that is about to open.
                        vm.errorShown()
                        edit = NameEdit.New
                    },
                    !ui.busy,
                )
            },
            modifier = Modifier.padding(horizontal = 18.dp),
        )
        // While a name dialog is open, its own ErrorLine shows the error, so hiding it here avoids
        // showing it twice.
        ErrorLine(ui.error.takeIf { edit == null }, Modifier.padding(horizontal = 16.dp))

        val list = folders
        // A null list means nothing has arrived yet. The spinner shows only while ui.loading is
        // true, so a load that ends without data leaves this area empty under the error line.
        if (list == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                if (ui.loading) CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
        } else {
            LazyColumn(
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The scope explanation always comes first, then the root entry, then the user's
                // folders.
                item {
                    Card(stringResource(R.string.library_scope), stringResource(R.string.library_scope_hint))
                }
                item {
                    // The root entry uses the filesRoot count and passes no actions, so it cannot
                    // be renamed or deleted.
                    FolderCard(
                        name = stringResource(R.string.folder_none),
                        files = list.filesRoot,
                        onOpen = { open("0") },
                        icon = R.drawable.lc_clapperboard,
                    )
                }
                // Keying rows by id keeps each row's state attached to its folder when the list
                // changes. LazyColumn throws if two items share a key.
                items(list.items, key = { it.id }) { folder ->
                    FolderCard(
                        name = folder.name,
                        files = folder.files,
                        onOpen = { open(folder.id) },
                    ) {
                        IconButton(
                            onClick = {
                                vm.errorShown()
                                edit = NameEdit.Rename(folder)
                            },
                            enabled = !ui.busy,
                        ) {
                            Icon(painterResource(R.drawable.lc_pencil), stringResource(R.string.folder_rename))
                        }
                        IconButton(
                            onClick = {
                                vm.errorShown()
                                deleting = folder.id
                            },
                            enabled = !ui.busy,
                        ) {
                            Icon(painterResource(R.drawable.lc_trash_2), stringResource(R.string.action_delete))
                        }
                    }
                }
                // The empty message appears below the root entry only when there are no user
                // folders.
                if (list.items.isEmpty()) {
                    item { EmptyCard(stringResource(R.string.folders_empty)) }
                }
            }
        }
    }

    val current = edit
    if (current != null) {
        // Keying on current resets the text when the dialog changes target. Rename starts from the
        // folder's current name and New starts blank.
        var name by rememberSaveable(current) {
            mutableStateOf(if (current is NameEdit.Rename) current.folder.name else "")
        }
        // The name is trimmed before it is sent, so "  Trips " is saved as "Trips". Save is
        // enabled only for a non-blank name, so the trimmed value sent from the button is never
        // empty.
        val save = {
            val value = name.trim()
            when (current) {
                is NameEdit.Rename -> vm.rename(current.folder.id, value) { edit = null }
                NameEdit.New -> vm.create(value) { edit = null }
            }
        }
        AlertDialog(
            onDismissRequest = { edit = null },
            title = {
                Text(stringResource(if (current is NameEdit.New) R.string.folder_new else R.string.folder_rename))
            },
            text = {
                Column {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(120) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text(stringResource(R.string.field_folder_name)) },
                    )
                    ErrorLine(ui.error)
                }
            },
            confirmButton = {
                TextButton(onClick = save, enabled = !ui.busy && name.isNotBlank()) {
                    Text(stringResource(R.string.action_save))
                }
            },
            dismissButton = {
                TextButton(onClick = { edit = null }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }

    // Only empty folders can be deleted; for others the dialog just explains why.
    val removing = deleting
    if (removing != null) {
        // The target is looked up in the current list. If the folder is gone, target is null,
        // occupied is false and the title gets an empty name.
        val target = folders?.items?.firstOrNull { it.id == removing }
        // A folder with files = 3 gives occupied = true: the Delete button is left out and the
        // dismiss button reads OK.
        val occupied = (target?.files ?: 0) > 0
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.folder_delete_title, target?.name.orEmpty())) },
            text = {
                Text(
                    stringResource(
                        if (occupied) R.string.folder_delete_not_empty else R.string.folder_delete_body,
                    ),
                )
            },
            confirmButton = {
                if (!occupied) {
                    // deleting is cleared before vm.delete runs, so the dialog closes at once
                    // whatever the delete's outcome.
                    TextButton(onClick = {
                        deleting = null
                        vm.delete(removing)
                    }) { Text(stringResource(R.string.action_delete)) }
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }) {
                    Text(stringResource(if (occupied) R.string.action_ok else R.string.action_cancel))
                }
            },
        )
    }
}

/**
 * Renders one tappable row: a badge, then the name and video count, then an optional trailing
 * actions slot.
 */
@Composable
private fun FolderCard(
    name: String,
    files: Int,
    onOpen: () -> Unit,
    icon: Int = R.drawable.lc_folder,
    actions: @Composable () -> Unit = {},
) {
    // The clickable covers the whole panel, so a tap anywhere outside the action buttons calls
    // onOpen.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .glassPanel(18.dp)
                .clickable(onClick = onOpen)
                .padding(start = 14.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, size = 40.dp)
        // The weighted column takes all the width left after the badge and actions, which pushes
        // the actions to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.titleSmall)
            // files is passed both to pick the plural form and as the format argument, so 1
            // selects the singular string with the number 1 filled in.
            Text(
                pluralStringResource(R.plurals.videos_count, files, files),
                color = Layar.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        actions()
    }
}

/** A heading with a muted hint under it, on the glass surface. */
@Composable
private fun Card(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().glassPanel(18.dp, false).padding(14.dp)) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        Text(hint, color = Layar.muted, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun EmptyCard(text: String) {
    // Uses the same glass surface and padding as Card, but shows a single muted line with no
    // heading.
    Text(text, Modifier.fillMaxWidth().glassPanel(18.dp, false).padding(14.dp), color = Layar.muted)
}
