/*
 * Adapts ForgotViewModel.submit into a plain no-argument function value for callers.
 */
package com.evrimex.app.feature.auth

internal class ForgotSubmitAction(val viewModel: ForgotViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
