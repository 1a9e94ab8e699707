/*
 * Decodes a folder list plus two file counts, read from the files_total and files_root keys.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Folders(
    val items: List<Folder>,
    @SerialName("files_total") val filesTotal: Int,
    @SerialName("files_root") val filesRoot: Int,
)
