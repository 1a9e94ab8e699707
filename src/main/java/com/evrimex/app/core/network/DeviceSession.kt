package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One signed-in device of the account. */
@Serializable
data class DeviceSession(
    val id: String,
    @SerialName("device_name") val deviceName: String,
    val current: Boolean,
    @SerialName("last_used_at") val lastUsedAt: String,
    @SerialName("app_version") val appVersion: String? = null,
)
