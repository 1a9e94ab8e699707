/*
 * Serializable pair of language and label, both required non-null strings.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class Caption(
    val lang: String,
    val label: String,
)
