/*
 * Holds one page of decoded notices; the next_cursor key may be absent, leaving nextCursor null.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Notices(
    val items: List<Notice>,
    @SerialName("next_cursor") val nextCursor: String? = null,
    val unread: Int,
)
