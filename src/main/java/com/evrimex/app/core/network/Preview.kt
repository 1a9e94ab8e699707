/*
 * Serializable preview holding a player URL and expiry string, both mapped from snake_case keys.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Preview(
    @SerialName("player_url") val playerUrl: String,
    @SerialName("expires_at") val expiresAt: String,
)
