/*
 * Immutable device-list screen state; it starts in loading with no items and no error.
 */
package com.evrimex.app.feature.home

import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.DeviceSession

public data class DevicesUi(
    val items: List<DeviceSession> = emptyList(),
    val loading: Boolean = true,
    val error: ApiError? = null,
)
