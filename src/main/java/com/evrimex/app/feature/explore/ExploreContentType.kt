package com.evrimex.app.feature.explore

internal class ExploreContentType(
    private val contentType: (CatalogVideo) -> Any?,
    private val items: List<CatalogVideo>,
) : (Int) -> Any? {
    // Resolve the content type by current list index.
    override fun invoke(index: Int): Any? = contentType(items[index])
}
