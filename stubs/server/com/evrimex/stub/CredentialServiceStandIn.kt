/*
 * Stand-in for the device's credential service (android.credentials.CredentialManager) under
 * Robolectric, which has none that answers: without it a request would wait forever. This device
 * has no Google account and no credential provider, so every request ends with "no credential",
 * as a real device without an account answers. Registered through robolectric.properties.
 */
package com.evrimex.stub

import android.content.Context
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = android.credentials.CredentialManager::class, minSdk = 34, isInAndroidSdk = false)
class CredentialServiceStandIn {
    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        executor.execute { callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No account on this device.")) }
    }
}
