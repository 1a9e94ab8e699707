package com.evrimex.app

import kotlinx.serialization.Serializable

/** Explore screen. */
@Serializable private object ExploreRoute
