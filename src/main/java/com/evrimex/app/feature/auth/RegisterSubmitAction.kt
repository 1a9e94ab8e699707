/*
 * Adapts RegisterViewModel.submit into a plain no-argument function value for callers.
 */
package com.evrimex.app.feature.auth

internal class RegisterSubmitAction(val viewModel: RegisterViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
