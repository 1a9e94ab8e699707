/*
 * A key function that returns null for whatever item it gets.
 */
package com.evrimex.app.feature.upload

internal object UploadItemsNoKey : ((Any) -> Any?) {
    override fun invoke(item: Any): Any? {
        return null
    }
}
