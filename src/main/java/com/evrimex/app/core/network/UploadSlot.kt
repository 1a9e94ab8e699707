/*
 * Decodes an upload slot, pairing its code and title with nested TusCredentials.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class UploadSlot(
    val code: String,
    val title: String,
    val tus: TusCredentials,
)
