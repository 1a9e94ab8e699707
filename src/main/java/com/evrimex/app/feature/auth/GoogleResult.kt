package com.evrimex.app.feature.auth

/** Result of the native Google Sign-In. */
sealed interface GoogleResult {
    data class Token(val idToken: String) : GoogleResult
    data object Cancelled : GoogleResult
    /**
     * Message is null when a credential came back but was not a Google ID token.
     */
    data class Failed(val message: String?) : GoogleResult
}
