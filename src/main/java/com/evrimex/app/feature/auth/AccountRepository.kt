package com.evrimex.app.feature.auth

import com.evrimex.app.core.auth.SessionManager
import com.evrimex.app.core.auth.SignOutReason
import com.evrimex.app.core.auth.TokenStore
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.AppConfig
import com.evrimex.app.core.network.DeviceSessions
import com.evrimex.app.core.network.Empty
import com.evrimex.app.core.network.Me
import com.evrimex.app.core.network.Message
import com.evrimex.app.core.network.SignIn
import com.evrimex.app.push.PushRegistration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Sign-in / register / Google / forgot / logout. Sign-in stores the tokens first (via TokenStore)
 * then the session (via SessionManager), both under one lock on the TokenStore.
 */
class AccountRepository(
    private val api: ApiClient,
    private val tokens: TokenStore,
    private val session: SessionManager,
    private val deviceName: String,
    /** Registers/refreshes the FCM token against the app session on every sign-in. */
    private val push: PushRegistration = PushRegistration(),
) : AuthRepository {
    override suspend fun login(login: String, password: String): ApiResult<Me> =
        signIn(
            "auth/login",
            buildJsonObject {
                // Only the login is trimmed; the password is sent exactly as typed, since spaces
                // may be part of it.
                put("login", login.trim())
                put("password", password)
                put("device_name", deviceName)
            },
        )

    override suspend fun register(username: String, email: String, password: String, ref: String?): ApiResult<Me> =
        signIn(
            "auth/register",
            buildJsonObject {
                put("username", username.trim())
                put("email", email.trim())
                put("password", password)
                // A blank ref is left out of the body; a non-blank one is sent trimmed, so " abc "
                // becomes "abc".
                ref?.takeIf { it.isNotBlank() }?.let { put("ref", it.trim()) }
                put("device_name", deviceName)
            },
        )

    override suspend fun google(idToken: String, ref: String?): ApiResult<Me> =
        signIn(
            "auth/google",
            buildJsonObject {
                put("id_token", idToken)
                ref?.takeIf { it.isNotBlank() }?.let { put("ref", it.trim()) }
                put("device_name", deviceName)
            },
        )

    /**
     * The server's message is unwrapped on success; an error passes through unchanged.
     */
    override suspend fun forgot(email: String): ApiResult<String> =
        when (val r = api.post("auth/forgot", buildJsonObject { put("email", email.trim()) }, Message.serializer(), auth = false)) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.message)
            is ApiResult.Err -> r
        }

    private suspend fun signIn(path: String, body: JsonObject): ApiResult<Me> {
        // Sent without auth because these calls create the session; they run before any tokens are
        // stored.
        return when (val r = api.post(path, body, SignIn.serializer(), auth = false)) {
            is ApiResult.Err -> r
            is ApiResult.Ok -> {
                // Holding the TokenStore monitor around both writes means code locking the same
                // object never sees new tokens paired with the previous user.
                synchronized(tokens) {
                    tokens.write(r.value.tokens)
                    session.signedIn(r.value.user)
                }
                // Push tokens are uploaded only while the session from this sign-in is still the
                // stored one. Best-effort: a failure here never fails sign-in.
                val sessionId = r.value.sessionId
                runCatching {
                    push.newSession { fcmToken ->
                        if (tokens.read()?.sessionId == sessionId) {
                            // The session id doubles as the idempotency key, so repeated uploads
                            // for one session share a key.
                            api.call(
                                "PUT",
                                "devices/push-token",
                                buildJsonObject { put("fcm_token", fcmToken) },
                                Empty.serializer(),
                                auth = true,
                                headers = mapOf("Idempotency-Key" to sessionId),
                            )
                        }
                    }
                }
                // The account is returned whatever happened to the push upload.
                ApiResult.Ok(r.value.user)
            }
        }
    }

    /** Public remote config, fetched without auth. */
    suspend fun config(): ApiResult<AppConfig> = api.get("config", AppConfig.serializer(), auth = false)

    /** Re-hydrate the account and hand it to the session. */
    suspend fun refreshMe(): ApiResult<Me> {
        val r = api.get("me", Me.serializer())
        // Only a successful fetch replaces the session's account; errors leave it as is.
        if (r is ApiResult.Ok) session.updateMe(r.value)
        return r
    }

    /** Logged-in devices. */
    suspend fun devices(): ApiResult<DeviceSessions> = api.get("auth/sessions", DeviceSessions.serializer())

    /** Sign out one device (current or remote). */
    suspend fun signOutDevice(id: String): ApiResult<Empty> = api.delete("auth/sessions/$id", Empty.serializer())

    /**
     * With no stored session there is nothing to clear, so no server call is made.
     */
    suspend fun logout() {
        // Pin the session this logout clears so a session that a concurrent sign-in has since
        // stored is not signed out.
        val sessionId = tokens.read()?.sessionId ?: return
        // The server result is ignored; the local sign-out only happens if the pinned session is still current.
        api.post("auth/logout", null, Empty.serializer(), sessionId = sessionId)
        tokens.ifSession(sessionId) { session.signOut(SignOutReason.USER) }
    }
}
