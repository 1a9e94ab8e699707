package com.evrimex.app.core.auth

import com.evrimex.app.core.network.Me
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The single owner of session state and of the app gate.
 */
class SessionManager(private val tokens: TokenStore) : SessionEvents {

    // A stored token means we start in Restoring, not SignedOut.
    private val _state = MutableStateFlow<SessionState>(
        if (tokens.read() != null) SessionState.Restoring else SessionState.SignedOut(),
    )
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private val _gate = MutableStateFlow<Gate>(Gate.Open)
    val gate: StateFlow<Gate> = _gate.asStateFlow()

    /**
     * Overwrites any state unconditionally, including SignedOut.
     */
    fun signedIn(me: Me) {
        _state.value = SessionState.SignedIn(me)
    }

    /** Reconciles fresh identity data without letting a stale refresh override sign-out. */
    fun updateMe(me: Me) {
        // update retries the lambda on contention, so it must stay side-effect free.
        _state.update { current ->
            when {
                // Restoring accepts any identity, since no user has been confirmed yet.
                current is SessionState.Restoring -> SessionState.SignedIn(me)
                // A SignedIn for a different user id is left alone, and SignedOut is never
                // revived.
                current is SessionState.SignedIn && current.me.id == me.id -> SessionState.SignedIn(me)
                else -> current
            }
        }
    }

    fun signOut(reason: SignOutReason = SignOutReason.USER) {
        // Same monitor as TokenStore.ifSession, so a guarded action never interleaves with
        // clearing the tokens and publishing SignedOut.
        synchronized(tokens) {
            tokens.write(null)     // clear persisted tokens first
            _state.value = SessionState.SignedOut(reason)
        }
    }

    fun setGate(gate: Gate) {
        _gate.value = gate
    }

    // ---- SessionEvents -------------------------------------------------------------------------

    override fun onSessionLost(reason: SignOutReason) {
        // Already signed out (e.g. explicit user logout in flight): keep the existing reason.
        if (_state.value !is SessionState.SignedOut) _state.value = SessionState.SignedOut(reason)
    }

    /**
     * The gate is independent of session state; signing out does not reopen it.
     */
    override fun onUpgradeRequired() = setGate(Gate.UpgradeRequired)

    override fun onMaintenance(message: String) = setGate(Gate.Maintenance(message))
}
