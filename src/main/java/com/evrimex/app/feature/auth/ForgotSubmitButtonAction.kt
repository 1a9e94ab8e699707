/*
 * Works like ForgotSubmitAction: invoking it calls ForgotViewModel.submit once.
 */
package com.evrimex.app.feature.auth

internal class ForgotSubmitButtonAction(val viewModel: ForgotViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
