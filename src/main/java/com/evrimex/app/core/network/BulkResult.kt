/*
 * Serializable done, failed and not-found counts; JSON key not_found fills notFound.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BulkResult(
    val done: Int,
    val failed: Int,
    @SerialName("not_found") val notFound: Int,
)
