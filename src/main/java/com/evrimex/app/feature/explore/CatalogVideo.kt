/*
 * Models one catalog video that is decoded from JSON with kotlinx.serialization.
 */
package com.evrimex.app.feature.explore

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent length, previewImage or channel decode to null and absent views to 0; every other field
 * must be present or decoding fails.
 */
@Serializable
data class CatalogVideo(
    val code: String,
    val title: String,
    val length: Int? = null,
    val views: Int = 0,
    @SerialName("uploaded_at") val uploadedAt: String,
    val thumbnail: String,
    @SerialName("preview_image") val previewImage: String? = null,
    val channel: String? = null,
    @SerialName("page_url") val pageUrl: String,
)
