/*
 * Immutable explore screen state: sort and query, loaded items with paging progress, loading and
 * error status, and optional channel counts.
 */
package com.evrimex.app.feature.explore

import com.evrimex.app.core.network.ApiError

data class ExploreUi(
    val sort: String = "new",
    val query: String = "",
    val items: List<CatalogVideo> = emptyList(),
    val page: Int = 0,
    val hasNext: Boolean = true,
    val loading: Boolean = false,
    val error: ApiError? = null,
    val channelVideos: Int? = null,
    val channelViews: Int? = null,
)
