package com.evrimex.app.feature.upload

/** How one run of an upload ended: finished, failed for good, or worth another try later. */
sealed interface Outcome {
    data object Done : Outcome
    data class Failed(val message: String) : Outcome
    data class Retry(val message: String) : Outcome
}
