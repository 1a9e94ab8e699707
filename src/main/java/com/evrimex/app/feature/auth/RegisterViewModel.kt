/*
 * Registers with the form's username, email, password and ref; Google sign-in reuses the ref held
 * in ui.value.
 */
package com.evrimex.app.feature.auth

class RegisterViewModel(private val repo: AuthRepository) : FormViewModel() {
    fun submit() = run({ ui ->
        repo.register(ui["username"], ui["email"], ui["password"], ui["ref"])
    })
    fun google(idToken: String) = run({ repo.google(idToken, ui.value["ref"]) })
}
