/*
 * Startup states: loading, ready carrying an AppConfig, or failed carrying an ApiError.
 */
package com.evrimex.app

import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.AppConfig

sealed interface Boot {
    data object Loading : Boot
    data class Ready(val config: AppConfig) : Boot
    data class Failed(val error: ApiError) : Boot
}
