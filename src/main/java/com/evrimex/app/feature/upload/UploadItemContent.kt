/*
 * Renders one lazy-list row by index, wiring pause and resume to the container's uploads, while
 * cancel only records the item in state.
 */
package com.evrimex.app.feature.upload

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evrimex.app.AppContainer

internal class UploadItemContent(
    val items: List<UploadItem>,
    val c: AppContainer,
    val openVideo: ((String) -> Unit),
    val cancel: MutableState<UploadItem?>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val it = items.get(index = index)
        // open does nothing while the item has no code.
        UploadCard(item = it, pause = { c.uploads.pause(id = it.id) }, resume = { c.uploads.resume(id = it.id) }, cancel = { cancel.value = it }, open = { it.code?.let(block = openVideo) })
    }
}
