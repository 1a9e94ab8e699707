package com.evrimex.app.core.network

/**
 * An API failure: the HTTP status (0 when no answer arrived), the server's error code and message,
 * and per-field messages for form input.
 */
data class ApiError(
    val http: Int,
    val code: String,
    val message: String,
    val fields: Map<String, String> = emptyMap(),
) {
    /** No answer reached the app: the request failed in transport or the session changed under it. */
    val isNetwork: Boolean get() = code == "network"
}
