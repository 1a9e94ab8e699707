/*
 * Yields the content-type function's result for the item at a list index.
 */
package com.evrimex.app.feature.upload

internal class UploadItemsTypeLookup(
    val contentType: ((Any) -> Any?),
    val items: List<UploadItem>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
