package com.evrimex.app.feature.library

import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.Video

/** Library state: current filter, the accumulating list, and bulk selection. */
data class LibraryUi(
    val filter: VideoFilter = VideoFilter(),
    val items: List<Video> = emptyList(),
    val total: Int = 0,
    val next: String? = null,
    val loading: Boolean = true,
    val loadingMore: Boolean = false,
    val error: ApiError? = null,
    val selected: Set<String> = emptySet(),
    val busy: Boolean = false,   // a bulk request is running
    val notice: String? = null,
) {
    /**
     * Selection mode lasts exactly as long as at least one code is selected.
     */
    val selecting: Boolean get() = selected.isNotEmpty()
    /**
     * Paging waits while either load runs and stops once no next cursor remains.
     */
    val canLoadMore: Boolean get() = next != null && !loadingMore && !loading
}
