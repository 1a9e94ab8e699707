/*
 * Click handler that toggles a video's selection while the library is in selecting mode, and
 * otherwise opens that video by its code.
 */
package com.evrimex.app.feature.library

import androidx.compose.runtime.State
import com.evrimex.app.core.network.Video

private class ToggleOrOpenClick(
    private val vm: LibraryViewModel,
    private val video: Video,
    private val openVideo: (String) -> Unit,
    private val ui: State<LibraryUi>
) : () -> Unit {
    override fun invoke() {
        // The state is read when the click happens, not when the handler is built.
        if (ui.value.selecting) {
            vm.toggle(video.code)
        } else {
            openVideo(video.code)
        }
    }
}
