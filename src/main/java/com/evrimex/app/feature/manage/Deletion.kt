/*
 * Serializable result of a deletion, carrying a status string and a message.
 */
package com.evrimex.app.feature.manage

import kotlinx.serialization.Serializable

@Serializable
data class Deletion(val status: String, val message: String)
