/*
 * Holds one notice as a kotlinx-serializable data record.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only href may be missing when decoding; created is read from the created_at key.
 */
@Serializable
data class Notice(
    val id: String,
    val title: String,
    val body: String,
    val href: String? = null,
    val deeplink: String,
    val read: Boolean,
    @SerialName("created_at") val created: String,
)
