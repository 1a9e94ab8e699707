/*
 * Callable wrapper that suspends until the account repository's logout returns.
 */
package com.evrimex.app

internal class SignedInNavLogout(private val c: AppContainer) {
    suspend operator fun invoke() {
        c.account.logout()
    }
}
