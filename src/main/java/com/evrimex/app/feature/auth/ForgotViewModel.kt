/*
 * Sends the email field to repo.forgot; the Ok value becomes done.
 */
package com.evrimex.app.feature.auth

class ForgotViewModel(private val repo: AuthRepository) : FormViewModel() {
    fun submit() = run({ repo.forgot(it["email"]) }, { it as String })
}
