package com.evrimex.app.push

/**
 * Registration half of the push plane. It reaches the token service only through the
 * [PushTokenProvider] seam.
 */
class PushRegistration(private val provider: PushTokenProvider? = null) {

  /** True when a [PushTokenProvider] is wired in. */
  val configured: Boolean get() = provider != null

  /**
   * Deletes the previous token, fetches a fresh one and hands it to [register].
   * Does nothing when no provider is wired.
   */
  suspend fun newSession(register: suspend (String) -> Unit) {
    val tok = provider ?: return // no provider wired → nothing to register
    // Deleting first makes getToken return a fresh token rather than the old one. If deleteToken
    // throws, register is never called.
    tok.deleteToken() // spend the previous session's token
    register(tok.getToken()) // register the fresh one
  }
}
