/*
 * Serializable folder record: string id and name plus an integer files count.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class Folder(
    val id: String,
    val name: String,
    val files: Int,
)
