/*
 * Serializable route carrying an optional folder string, which defaults to null.
 */
package com.evrimex.app

import kotlinx.serialization.Serializable

@Serializable
internal data class LibraryRoute(val folder: String? = null)
