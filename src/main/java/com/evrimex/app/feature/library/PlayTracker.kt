package com.evrimex.app.feature.library

/** Sends playback events (event name, position in seconds). */
class PlayTracker(val intervalSec: Int, val send: suspend (String, Double) -> Unit)
