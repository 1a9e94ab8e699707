/*
 * Requests more items once the last visible index comes within five of the end.
 */
package com.evrimex.app.feature.library

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreCollector(
    private val vm: LibraryViewModel
) : FlowCollector<Pair<Int?, Int>> {
    override suspend fun emit(value: Pair<Int?, Int>) {
        val (lastVisible, total) = value
        val idx = lastVisible ?: return
        // With a total of 20, an index of 15 or more calls loadMore.
        if (total > 0 && idx >= total - 5) vm.loadMore()
    }
}
