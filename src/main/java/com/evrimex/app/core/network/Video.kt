/*
 * Describes a video record exchanged over the network as a serializable Kotlin data class, whose
 * snake_case JSON keys map to camelCase properties through @SerialName.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties without defaults, namely code, status, title, embedUrl, downloadUrl, embedCode and
 * uploadedAt, must be present when decoding or kotlinx.serialization throws; any other missing key
 * takes its default, so source becomes "tus", public becomes true and progress becomes 0.
 */
@Serializable
data class Video(
    val code: String,
    val status: String,
    val progress: Int = 0,
    val playable: Boolean = false,
    val resolutions: List<String> = emptyList(),
    val length: Int? = null,
    val error: String? = null,
    val thumbnail: String? = null,
    val title: String,
    val size: Long? = null,
    val storage: Long? = null,
    val views: Int = 0,
    @SerialName("views_started") val viewsStarted: Int = 0,
    @SerialName("preview_image") val previewImage: String? = null,
    @SerialName("folder_id") val folderId: String? = null,
    val source: String = "tus",
    @SerialName("public") val public: Boolean = true,
    @SerialName("in_catalog") val inCatalog: Boolean = false,
    @SerialName("catalog_hidden") val catalogHidden: Boolean = false,
    val blocked: String? = null,
    @SerialName("embed_url") val embedUrl: String,
    @SerialName("download_url") val downloadUrl: String,
    @SerialName("embed_code") val embedCode: String,
    @SerialName("uploaded_at") val uploadedAt: String,
    val description: String? = null,
    val captions: List<Caption>? = null,
)
