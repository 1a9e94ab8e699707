/*
 * Works like LoginSubmitAction: invoking it calls LoginViewModel.submit once.
 */
package com.evrimex.app.feature.auth

internal class LoginSubmitButtonAction(val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
