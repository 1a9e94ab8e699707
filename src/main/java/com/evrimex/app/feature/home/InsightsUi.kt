/*
 * Insights screen state; it starts loading, with no data or error, on a range of 7.
 */
package com.evrimex.app.feature.home

import com.evrimex.app.core.network.ApiError

data class InsightsUi(
    val range: Int = 7,
    val data: Insights? = null,
    val loading: Boolean = true,
    val error: ApiError? = null,
)
