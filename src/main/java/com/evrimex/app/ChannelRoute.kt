package com.evrimex.app

import kotlinx.serialization.Serializable

/** Channel screen for the given username. */
@Serializable private data class ChannelRoute(val username: String)
