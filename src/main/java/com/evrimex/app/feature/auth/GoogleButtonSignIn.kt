/*
 * Requests a Google ID token and passes it to onToken. A failure goes to onError, which gets
 * unavailable when the failure has no message.
 */
package com.evrimex.app.feature.auth

import android.content.Context

internal suspend fun googleButtonSignIn(
    context: Context,
    clientId: String,
    onToken: (String) -> Unit,
    onError: (String) -> Unit,
    unavailable: String,
) {
    when (val result = googleIdToken(context, clientId)) {
        is GoogleResult.Token -> onToken(result.idToken)
        // A cancelled request calls neither callback.
        GoogleResult.Cancelled -> Unit
        is GoogleResult.Failed -> onError(result.message ?: unavailable)
    }
}
