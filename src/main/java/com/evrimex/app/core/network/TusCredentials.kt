package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where and how to send an upload's bytes over tus, valid until [expiresAt] (ISO-8601). */
@Serializable
data class TusCredentials(
    val endpoint: String,
    val headers: Map<String, String> = emptyMap(),
    val metadata: Map<String, String> = emptyMap(),
    @SerialName("expires_at") val expiresAt: String,
)
