/*
 * Premium status decoded with kotlinx.serialization; a missing until key decodes as null, while a
 * missing web_url key makes decoding fail.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Premium(
    val active: Boolean,
    val until: String? = null,
    @SerialName("web_url") val webUrl: String,
)
