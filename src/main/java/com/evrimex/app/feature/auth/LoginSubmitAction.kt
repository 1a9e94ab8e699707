/*
 * Adapts LoginViewModel.submit into a plain no-argument function value for callers.
 */
package com.evrimex.app.feature.auth

internal class LoginSubmitAction(val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
