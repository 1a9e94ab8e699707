package com.evrimex.app.core.auth

import com.evrimex.app.core.network.Tokens

/**
 * Platform token persistence.
 */
interface TokenStore {
    /**
     * Null means no stored session.
     */
    fun read(): Tokens?

    /** Replaces the stored tokens; null clears them. */
    fun write(tokens: Tokens?)

    /**
     * Executes [action] only if the stored token still belongs to session [id], holding the lock
     * on this store; returns whether it ran.
     */
    fun ifSession(id: String, action: () -> Unit): Boolean =
        synchronized(this) {
            // With no stored tokens the ids never match, so the action is skipped.
            if (read()?.sessionId != id) false else { action(); true }
        }
}
