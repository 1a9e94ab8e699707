package com.evrimex.app.core.auth

/** What the API client reports about the session and the gate while it talks to the server. */
interface SessionEvents {
    fun onSessionLost(reason: SignOutReason)
    fun onUpgradeRequired()
    fun onMaintenance(message: String)
}
