/*
 * Serializable holder of a single string, encoded under the key message.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class Message(val message: String)
