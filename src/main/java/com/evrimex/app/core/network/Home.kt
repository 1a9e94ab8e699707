package com.evrimex.app.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/* --------------------------------- home ---------------------------------- */
@Serializable
data class Home(
    val me: Me,
    val today: DayPoint,
    @SerialName("pending_micros") val pendingMicros: Long,
    val last7: List<DayPoint>,
    val processing: List<VideoStatus>,
    val recent: List<Video>,
)
