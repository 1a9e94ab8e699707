package com.evrimex.app.core.network

/** Request tag naming the session a request was made for; it is never sent under another one. */
data class BoundSession(val id: String)
