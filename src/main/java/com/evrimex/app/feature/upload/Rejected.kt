package com.evrimex.app.feature.upload

/** A picked file that was refused, with the reason. */
data class Rejected(val name: String, val reason: Reason) {
    /**
     * A Rejected records only one reason, even if several apply.
     */
    enum class Reason { UNREADABLE, TYPE, TOO_LARGE, EMPTY }
}
