/*
 * Suspends until an OkHttp call, run on OkHttp's threads, replies or fails; a failure resumes the
 * caller with its IOException, and cancelling the coroutine cancels the call.
 */
package com.evrimex.app.feature.upload

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Closes the response if the coroutine is cancelled before it receives it. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
  cont.invokeOnCancellation { cancel() }
  enqueue(object : Callback {
    override fun onResponse(call: Call, response: Response) {
      cont.resume(response) { _, value, _ -> value.close() }
    }
    override fun onFailure(call: Call, e: IOException) { cont.resumeWithException(e) }
  })
}
