/*
 * Screen state for Home: loaded data, a loading flag and the last error.
 */
package com.evrimex.app.feature.library

import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.Home

data class HomeUi(
    val home: Home? = null,
    val loading: Boolean = true,
    val error: ApiError? = null,
)
