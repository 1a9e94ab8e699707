/*
 * Serializable singleton route with no arguments, so every reference is the same value.
 */
package com.evrimex.app

import kotlinx.serialization.Serializable

@Serializable
internal object ReportsRoute
