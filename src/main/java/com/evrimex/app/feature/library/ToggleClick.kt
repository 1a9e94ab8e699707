/*
 * Click handler that toggles the selection of one video by its code.
 */
package com.evrimex.app.feature.library

import com.evrimex.app.core.network.Video

private class ToggleClick(
    private val vm: LibraryViewModel,
    private val video: Video
) : () -> Unit {
    override fun invoke() {
        vm.toggle(video.code)
    }
}
