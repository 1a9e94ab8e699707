/*
 * Draws one row of a single-choice folder list, where each pair holds an id and an optional
 * display name, and the shared MutableState holds the chosen id. Tapping anywhere on the row
 * writes that row's id into the state. Because every row reads the same state, that change
 * recomposes the list, and any row whose id equals the stored value shows as selected.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.evrimex.app.R

private class FolderPickerItem(
    private val items: List<Pair<String, String?>>,
    private val choice: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (id, name) = items[index]
        val selected = choice.value == id
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(
                    selected = selected,
                    role = Role.RadioButton,
                    onClick = { choice.value = id },
                )
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null because the row's selectable modifier already handles the tap, so
            // the radio button only shows the state.
            RadioButton(selected = choice.value == id, onClick = null)
            // When the name is null, the row shows the folder_none string resource instead.
            Text(
                name ?: stringResource(R.string.folder_none),
                modifier = Modifier.padding(start = 8.dp),
            )
        }
    }
}
