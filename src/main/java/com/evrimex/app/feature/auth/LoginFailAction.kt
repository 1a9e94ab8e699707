/*
 * Wraps LoginViewModel.fail as a (String) -> Unit, passing each message through unchanged.
 */
package com.evrimex.app.feature.auth

internal class LoginFailAction(val viewModel: LoginViewModel) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.fail(message)
}
