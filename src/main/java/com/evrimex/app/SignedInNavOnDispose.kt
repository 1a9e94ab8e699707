/*
 * On disposal, calls ads.screen with false and the captured session's premiumActive flag.
 */
package com.evrimex.app

import androidx.compose.runtime.DisposableEffectResult
import com.evrimex.app.core.auth.SessionState

class SignedInNavOnDispose(
    private val c: AppContainer,
    private val signedIn: SessionState.SignedIn,
) : DisposableEffectResult {
    override fun dispose() = c.ads.screen(false, signedIn.me.premiumActive)
}
