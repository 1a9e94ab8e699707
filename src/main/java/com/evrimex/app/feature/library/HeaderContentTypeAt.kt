package com.evrimex.app.feature.library

/**
 * Returns the content type of the item at index, which may be null.
 */
private class HeaderContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
