package com.evrimex.app.core.network

/** Outcome of one API call: the decoded payload, or the error the server (or the transport) gave. */
sealed interface ApiResult<out T> {
    data class Ok<out T>(val value: T) : ApiResult<T>
    data class Err(val error: ApiError) : ApiResult<Nothing>
}

/** The payload, or null for an error. */
fun <T> ApiResult<T>.getOrNull(): T? = (this as? ApiResult.Ok<T>)?.value
