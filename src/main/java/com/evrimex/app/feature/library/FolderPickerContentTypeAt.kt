package com.evrimex.app.feature.library

/**
 * Returns the content type of the item at p1, which may be null.
 */
private class FolderPickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
