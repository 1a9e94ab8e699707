/*
 * Adapts a per-video span function to the grid's index-based span callback by looking up that
 * index in the captured list, which must contain it.
 */
package com.evrimex.app.feature.explore

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ExploreItemSpan(
    private val span: (LazyGridItemSpanScope, CatalogVideo) -> GridItemSpan,
    private val items: List<CatalogVideo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    // Resolve grid span from the visible video list.
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
