/*
 * Declares a serializable object with no properties, so every encoded value is identical.
 */
package com.evrimex.app

import kotlinx.serialization.Serializable

@Serializable
object AccountRoute
