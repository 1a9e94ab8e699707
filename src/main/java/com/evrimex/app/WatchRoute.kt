/*
 * Has the same shape as VideoRoute but is a separate type, so values of the two never compare
 * equal.
 */
package com.evrimex.app

import kotlinx.serialization.Serializable

@Serializable data class WatchRoute(val code: String)
