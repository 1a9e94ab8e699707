/*
 * Adapts the explore grid's index-based item callback by looking up the video at that index in the
 * captured list and rendering its card with the navigation callbacks; the index must be within the
 * list.
 */
package com.evrimex.app.feature.explore

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ExploreItemContent(
    private val items: List<CatalogVideo>,
    private val vm: ExploreViewModel,
    private val openVideo: (String) -> Unit,
    private val openChannel: (String) -> Unit,
) {
    // Renders one catalog card per grid item; the channel is shown only outside a channel view.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val video = items[index]
        // Keyed on openVideo and video, so the card keeps the same lambda across recompositions
        // until either changes; the download slot also opens the video.
        val onClick = remember(openVideo, video) { { openVideo(video.code) } }
        val onPreviewClick = remember(openVideo, video) { { openVideo(video.code) } }
        CatalogCard(
            v = video,
            showChannel = vm.channel == null,
            open = onClick,
            download = onPreviewClick,
            channel = openChannel,
        )
    }
}
