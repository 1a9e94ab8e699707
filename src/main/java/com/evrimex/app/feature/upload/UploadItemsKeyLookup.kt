/*
 * Yields the key function's result for the item at a list index.
 */
package com.evrimex.app.feature.upload

internal class UploadItemsKeyLookup(
    val key: ((Any) -> Any?),
    val items: List<UploadItem>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
