/*
 * Serializable class with no properties, so it encodes as a fieldless object.
 */
package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

@Serializable
class Empty
