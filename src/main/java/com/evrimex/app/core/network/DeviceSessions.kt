/*
 * Serializable wrapper whose items property holds the list of DeviceSession entries.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class DeviceSessions(val items: List<DeviceSession>)
