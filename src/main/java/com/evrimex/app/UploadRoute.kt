/*
 * A serializable singleton with no arguments, so every reference is the same instance.
 */
package com.evrimex.app

import kotlinx.serialization.Serializable

@Serializable object UploadRoute
