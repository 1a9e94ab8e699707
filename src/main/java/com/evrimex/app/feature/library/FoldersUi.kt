/*
 * Folder screen flags for a running mutation, initial loading and the last error.
 */
package com.evrimex.app.feature.library

import com.evrimex.app.core.network.ApiError

data class FoldersUi(
    val busy: Boolean = false,
    val error: ApiError? = null,
    val loading: Boolean = true,
)
