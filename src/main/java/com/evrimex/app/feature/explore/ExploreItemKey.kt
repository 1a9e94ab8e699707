package com.evrimex.app.feature.explore

internal class ExploreItemKey(
    private val key: (CatalogVideo) -> Any,
    private val items: List<CatalogVideo>,
) : (Int) -> Any {
    // Resolve lazy keys by current list index.
    override fun invoke(index: Int): Any = key(items[index])
}
