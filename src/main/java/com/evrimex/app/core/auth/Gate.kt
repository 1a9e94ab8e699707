package com.evrimex.app.core.auth

/** Whether the app may be used at all: open, blocked until an update, or under maintenance. */
sealed interface Gate {
    data object Open : Gate
    data object UpgradeRequired : Gate
    data class Maintenance(val message: String) : Gate
}
