package com.evrimex.app

import kotlinx.serialization.Serializable

/** Explore screen. */
@Serializable internal object ExploreRoute
