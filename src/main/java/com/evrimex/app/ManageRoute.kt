/*
 * Serializable route carrying one required page string; routes with equal pages are equal.
 */
package com.evrimex.app

import kotlinx.serialization.Serializable

@Serializable
internal data class ManageRoute(val page: String)
