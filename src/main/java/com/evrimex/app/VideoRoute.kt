/*
 * A serializable data class holding one String code, so two instances with equal codes compare
 * equal.
 */
package com.evrimex.app

import kotlinx.serialization.Serializable

@Serializable data class VideoRoute(val code: String)
