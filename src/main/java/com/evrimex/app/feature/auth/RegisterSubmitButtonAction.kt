/*
 * Works like RegisterSubmitAction: invoking it calls RegisterViewModel.submit once.
 */
package com.evrimex.app.feature.auth

internal class RegisterSubmitButtonAction(val viewModel: RegisterViewModel) : () -> Unit {
    override fun invoke() = viewModel.submit()
}
