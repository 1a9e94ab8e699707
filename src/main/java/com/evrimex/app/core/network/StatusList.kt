package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

/** Answer of videos/status: the current status of each asked code. */
@Serializable
data class StatusList(val items: List<VideoStatus>)
