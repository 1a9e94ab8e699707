/*
 * Draws one status filter pill from a list of status and label-resource pairs. The pill is active
 * when its status equals the status in the current filter.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.evrimex.app.core.ui.FilterPill

private class HeaderFilterItem(
    private val items: List<Pair<String, Int>>,
    private val ui: LibraryUi,
    private val vm: LibraryViewModel
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (status, labelRes) = items[index]
        val label = stringResource(labelRes)
        // A click copies the current filter with only the status replaced, so other filter fields
        // stay as they were.
        FilterPill(
            label = label,
            active = ui.filter.status == status,
            onClick = { vm.setFilter(ui.filter.copy(status = status)) },
        )
    }
}
