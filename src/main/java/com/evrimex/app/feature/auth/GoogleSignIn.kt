/*
 * Asks Credential Manager for a Sign in with Google credential issued for the given server client
 * id, and maps the outcome to a GoogleResult. A token comes back only when the credential is the
 * Google ID-token custom type. User cancellation becomes Cancelled, and the other caught
 * credential exceptions become Failed with a message ending in a bracketed tag.
 */
package com.evrimex.app.feature.auth

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Obtains a Google `idToken` via Credential Manager.
 * [serverClientId] is the web client id the token is issued for.
 */
@Suppress("DEPRECATION")
suspend fun googleIdToken(
    activityContext: Context,
    serverClientId: String,
): GoogleResult {
    val option = GetSignInWithGoogleOption
        .Builder(serverClientId)
        .build()
    val request = GetCredentialRequest.Builder()
        .addCredentialOption(option)
        .build()
    return try {
        // The same context creates the manager and hosts the request; the call suspends until the
        // user finishes.
        val result = CredentialManager.create(activityContext).getCredential(activityContext, request)
        val cred = result.credential
        // Any other credential type gives Failed with a null message.
        if (cred is CustomCredential &&
            cred.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            GoogleResult.Token(
                GoogleIdTokenCredential.createFrom(cred.data).idToken,
            )
        } else GoogleResult.Failed(null)
    } catch (_: GetCredentialCancellationException) {
        // Caught before its superclass GetCredentialException, so cancelling is not reported as a
        // failure.
        GoogleResult.Cancelled
    } catch (_: NoCredentialException) {
        GoogleResult.Failed(
            "Google could not offer an account. Check your Google account and Play services. [google_no_credential]",
        )
    } catch (_: GetCredentialException) {
        // Catches the remaining credential failures; other exceptions reach the caller.
        GoogleResult.Failed(
            "Google sign-in failed before contacting EvriMex. Check Play services and the app package/signing certificate OAuth registration. " +
                "Try email/username and password. [google_provider_error]",
        )
    }
}
