/*
 * Adds one list row per video: a tap toggles the video's selection while anything is selected and
 * opens the video otherwise, and the row's second callback always toggles.
 */
package com.evrimex.app.feature.library

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.evrimex.app.core.network.Video

/** One row per video, marked when its code is in the current selection. */
internal fun LazyListScope.videoItems(
    videos: List<Video>,
    uiDelegate: State<LibraryUi>,
    vm: LibraryViewModel,
    openVideo: (Video) -> Unit,
) {
    // The tap lambda reads uiDelegate.value when it runs, so a remembered lambda still sees the
    // current selection.
    items(videos) { video ->
        VideoRow(
            video,
            uiDelegate.value.selected.contains(video.code),
            remember(uiDelegate, vm, video, openVideo) {
                { if (uiDelegate.value.selecting) vm.toggle(video.code) else openVideo(video) }
            },
            remember(vm, video) { { vm.toggle(video.code) } },
        )
    }
}
