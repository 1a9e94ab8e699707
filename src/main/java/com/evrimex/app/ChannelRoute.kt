package com.evrimex.app

import kotlinx.serialization.Serializable

/** Channel screen for the given username. */
@Serializable internal data class ChannelRoute(val username: String)
