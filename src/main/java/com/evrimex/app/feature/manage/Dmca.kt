/*
 * Serializable strike count and limit, with the limit read from the JSON key strike_limit, plus
 * Takedown items.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Dmca(
    val strikes: Int,
    @SerialName("strike_limit") val limit: Int,
    val items: List<Takedown>,
)
