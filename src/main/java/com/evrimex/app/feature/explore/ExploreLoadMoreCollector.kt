package com.evrimex.app.feature.explore

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ExploreLoadMoreCollector(
    private val vm: ExploreViewModel,
    private val uiDelegate: State<ExploreUi>,
) : FlowCollector<Int> {
    // Trigger next page when the user scrolls near the end of the list.
    override suspend fun emit(value: Int) {
        // With 20 items, index 16 or later calls more(); an empty list makes every index qualify.
        if (value >= uiDelegate.value.items.size - 4) vm.more()
    }
}
