package com.evrimex.app.feature.library

const val HLS = "hls"
const val POLL_MS = 5000L

/** Progressive MP4 rungs, lowest first. */
private val MP4_QUALITIES = listOf("240p", "360p", "480p", "720p", "1080p")

/**
 * Output follows MP4_QUALITIES order, whatever order resolutions arrive in.
 */
fun mp4Qualities(resolutions: List<String>): List<String> =
    MP4_QUALITIES.filter { it in resolutions }

/**
 * The rung the player starts on: the highest available rung that is not 1080p, or the lowest
 * available rung when nothing else is offered.
 */
fun pickQuality(resolutions: List<String>): String? {
    val ladder = mp4Qualities(resolutions)
    // ["1080p","480p"] gives "480p"; ["1080p"] gives "1080p"; no known rung gives null.
    return ladder.lastOrNull { it != "1080p" } ?: ladder.firstOrNull()
}
