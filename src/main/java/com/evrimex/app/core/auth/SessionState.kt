package com.evrimex.app.core.auth

import com.evrimex.app.core.network.Me

/** Session lifecycle. */
sealed interface SessionState {
    /** Cold start with stored tokens, before the identity is confirmed. */
    data object Restoring : SessionState
    data class SignedIn(val me: Me) : SessionState
    /**
     * Reason is null when no session ended, for example a cold start without stored tokens.
     */
    data class SignedOut(val reason: SignOutReason? = null) : SessionState
}
