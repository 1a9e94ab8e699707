/*
 * Passes the form's login and password, or a Google ID token, to AuthRepository through run.
 */
package com.evrimex.app.feature.auth

class LoginViewModel(private val repo: AuthRepository) : FormViewModel() {
    fun submit() = run({ ui -> repo.login(ui["login"], ui["password"]) })
    fun google(idToken: String, ref: String? = null) = run({ repo.google(idToken, ref) })
}
