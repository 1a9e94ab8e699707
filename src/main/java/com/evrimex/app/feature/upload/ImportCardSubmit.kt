/*
 * Submits a link import to the uploads/url endpoint for the current session and reports the
 * outcome through the passed states. The body is built first, then an idempotency key is reused
 * from preferences or created there, and only then is the post sent. On success the returned code
 * is published and the library is invalidated; on error the error state is set.
 */
package com.evrimex.app.feature.upload

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.evrimex.app.AppContainer
import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.VideoStatus
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.MessageDigest
import java.util.UUID

internal suspend fun importCardSubmit(
    c: AppContainer,
    prefs: SharedPreferences,
    folderId: String?,
    url: MutableState<String>,
    title: MutableState<String>,
    code: MutableState<String?>,
    errorState: MutableState<ApiError?>,
    busy: MutableState<Boolean>,
) {
    try {
        // With no stored tokens or no session id it returns quietly, and finally still clears
        // busy.
        val tok = c.tokens.read() ?: return
        val sid = tok.sessionId ?: return
        val body = buildJsonObject {
            put("url", url.value.trim())
            if (title.value.isNotBlank()) put("title", title.value.trim())
            if (folderId != null) put("folder_id", folderId)
        }
        // The idempotency key is stored under a hash of session and request body,
        // so a retry of the same request reuses it until the request succeeds.
        val k = MessageDigest.getInstance("SHA-256")
            .digest((sid + body.toString()).toByteArray())
            .joinToString("") { "%02x".format(it) }
        // commit writes synchronously, so the new key is stored before the request goes out.
        val idem = prefs.getString(k, null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString(k, it).commit() }
        when (val res = c.api.post("uploads/url", body, VideoStatus.serializer(), headers = mapOf("Idempotency-Key" to idem), sessionId = sid)) {
            is ApiResult.Ok -> {
                code.value = res.value.code
                c.library.invalidate()
                // Removing the key after success makes the next identical submission count as a
                // new request.
                prefs.edit().remove(k).apply()
            }
            is ApiResult.Err -> errorState.value = res.error
        }
    } finally {
        // busy is cleared on every exit, including early returns and thrown exceptions.
        busy.value = false
    }
}
