package com.evrimex.app.core.network

import kotlinx.serialization.Serializable

/** What auth/login, auth/register and auth/google return: the account and its session's tokens. */
@Serializable
data class SignIn(
    val user: Me,
    val tokens: Tokens,
) {
    val sessionId: String get() = tokens.sessionId
}
