/*
 * Calls the mobile JSON API under root and turns every answer into an ApiResult. The headers
 * interceptor adds client details to each request and, for authenticated calls, the stored bearer
 * token. retryAfterRefresh is installed as the authenticator on http and refreshes an expired
 * access token through plain, so the refresh call is never itself re-authenticated. Each request
 * carries Authenticated and BoundSession tags that tie it to the session read from TokenStore when
 * the call starts. parse decodes the body, and report forwards upgrade, maintenance, suspension
 * and 401 errors to SessionEvents, clearing the tokens when a session ends.
 */
package com.evrimex.app.core.network

import com.evrimex.app.core.auth.SessionEvents
import com.evrimex.app.core.auth.SignOutReason
import com.evrimex.app.core.auth.TokenStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class ApiClient(
  baseUrl: String,
  private val info: ClientInfo,
  private val tokens: TokenStore,
  private val events: SessionEvents,
  base: OkHttpClient = OkHttpClient(),
) {
  /**
   * baseUrl is joined as is, so a trailing slash on it produces a double slash in every URL.
   */
  private val root = baseUrl + "/api/mobile/v1/"

  /** Serializes token refreshes. */
  private val refreshLock = Any()

  /**
   * This is an application interceptor, so OkHttp runs it once per call and not on authenticator
   * retries; retryAfterRefresh therefore sets the new Authorization header itself.
   */
  private val headers =
    Interceptor { chain ->
      val req = chain.request()
      val bound = req.tag(BoundSession::class.java)
      val grant = tokens.read()
      // A request bound to one session must not be sent under another.
      if (bound != null && grant?.sessionId != bound.id) {
        // An IOException thrown here reaches the catch in call and becomes a network ApiError.
        throw IOException("Upload session changed. Sign in again to resume.")
      }
      val builder =
        req.newBuilder()
          .header("X-App-Version", info.appVersion)
          .header("X-Device-Id", info.deviceId)
          .header("Accept-Language", info.language())
          .header("Accept", "application/json")
      // An untagged call never carries the bearer token, even while signed in.
      if (req.tag(Authenticated::class.java) != null && grant != null) {
        builder.header("Authorization", "Bearer ${grant.accessToken}")
      }
      chain.proceed(builder.build())
    }

  private val refresher =
    Authenticator { _, response -> retryAfterRefresh(response) }

  /**
   * plain has no authenticator, so a 401 from auth/refresh is never fed back into
   * retryAfterRefresh.
   */
  private val plain =
    base.newBuilder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .addInterceptor(headers)
      .build()

  /** Client for API calls; retries once after refreshing an expired access token. */
  internal val http: OkHttpClient = plain.newBuilder().authenticator(refresher).build()

  /** Session id of the stored tokens, or null when signed out. */
  fun currentSessionId(): String? = tokens.read()?.sessionId

  suspend fun <T> get(path: String, out: KSerializer<T>, auth: Boolean = true) =
    call("GET", path, null, out, auth)

  suspend fun <T> post(
    path: String,
    body: JsonElement?,
    out: KSerializer<T>,
    auth: Boolean = true,
    headers: Map<String, String> = emptyMap(),
    sessionId: String? = null,
  ) = call("POST", path, body, out, auth, headers, sessionId)

  suspend fun <T> patch(path: String, body: JsonElement, out: KSerializer<T>) =
    call("PATCH", path, body, out, true)

  suspend fun <T> delete(path: String, out: KSerializer<T>) =
    call("DELETE", path, null, out, true)

  suspend fun <T> call(
    method: String,
    path: String,
    body: JsonElement?,
    out: KSerializer<T>,
    auth: Boolean,
    headers: Map<String, String> = emptyMap(),
    /** When null, the live session is bound. */
    sessionId: String? = null,
  ): ApiResult<T> =
    withContext(Dispatchers.IO) {
      // Passing sessionId pins the request to an earlier session. For example, post(..., sessionId
      // = "A") while the store holds "B" fails in the interceptor with "Upload session changed".
      val bound = if (auth) sessionId ?: tokens.read()?.sessionId else null
      if (auth && bound == null) {
        // This fails before any network I/O.
        return@withContext ApiResult.Err(ApiError(401, "unauthenticated", "Sign in again."))
      }
      val stored = body?.let { apiJson.encodeToString(JsonElement.serializer(), it) }
      val encoded =
        when {
          stored != null -> stored.toRequestBody(JSON)
          // OkHttp rejects a null body for POST and PATCH, so these methods get an empty JSON
          // object; GET and DELETE send no body.
          method == "POST" || method == "PATCH" -> "{}".toRequestBody(JSON)
          else -> null
        }
      val request =
        Request.Builder()
          .url(root + path.trimStart(*charArrayOf()))
          .method(method, encoded)
          .apply {
            if (auth) tag(Authenticated::class.java, Authenticated)
            if (bound != null) tag(BoundSession::class.java, BoundSession(bound))
            // Caller headers are set first, so the interceptor's header() later replaces any with
            // the same name, such as Accept.
            headers.forEach { (k, v) -> header(k, v) }
          }
          .build()
      try {
        // execute() blocks, hence the IO dispatcher; use closes the response body on every path.
        http.newCall(request).execute().use { res ->
          // The account may have changed while the request was in flight.
          if (bound != null && tokens.read()?.sessionId != bound) {
            return@withContext ApiResult.Err(
              ApiError(0, "network", "Session changed."),
            )
          }
          parse(res, out, auth)
        }
      } catch (e: IOException) {
        // This covers connect and read timeouts, connection failures and the interceptor's session
        // check.
        ApiResult.Err(ApiError(0, "network", e.message ?: "Network error"))
      }
    }

  private fun <T> parse(res: Response, out: KSerializer<T>, auth: Boolean): ApiResult<T> {
    // A body that is not a JSON object leaves root null, which ends in badAnswer or the generic
    // error below.
    val raw = res.body.string()
    val root =
      runCatching { apiJson.parseToJsonElement(raw).jsonObject }.getOrNull()
    // A success answer is not taken at the transport's word for it: the body must say so
    // too, and deliver a data member that decodes.
    val succeeded = runCatching { root?.get("")?.jsonPrimitive?.booleanOrNull }.getOrNull()
    // A 2xx status without the body's success flag falls through to the error path, and so does a
    // flagged body with a non-2xx status.
    if (succeeded == true && res.isSuccessful) {
      val data = root?.get("data") ?: return badAnswer(res.code)
      return runCatching<ApiResult<T>> { ApiResult.Ok(apiJson.decodeFromJsonElement(out, data)) }
        .getOrElse { badAnswer(res.code) }
    }
    // If there is no error member or it is malformed, the error falls back to server_error
    // carrying the HTTP status.
    val err =
      root?.let { runCatching { errorOf(res.code, it) }.getOrNull() }
        ?: badAnswer(res.code).error
    // An answer may not force a session change on an account it does not belong to.
    val bound = res.request.tag(BoundSession::class.java)
    // Unauthenticated calls have no BoundSession tag and are reported unconditionally.
    if (bound == null) report(err, auth) else tokens.ifSession(bound.id) { report(err, auth) }
    return ApiResult.Err(err)
  }

  private fun report(err: ApiError, auth: Boolean) {
    // Upgrade and maintenance notices are raised even for unauthenticated calls, including the
    // refresh call.
    if (err.code == "upgrade_required") return events.onUpgradeRequired()
    if (err.code == "maintenance") return events.onMaintenance(err.message)
    if (!auth) return
    if (err.code == "suspended") return lose(SignOutReason.SUSPENDED)
    // token_expired is left to the refresher; any other 401 ends the session.
    if (err.http == 401 && err.code != "token_expired") {
      lose(SignOutReason.EXPIRED)
    }
  }

  /**
   * The tokens are cleared before the event fires, so listeners already see a signed-out store.
   */
  private fun lose(reason: SignOutReason) {
    tokens.write(null)
    events.onSessionLost(reason)
  }

  // Retries once with a fresh access token when the server reports it expired.
  private fun retryAfterRefresh(response: Response): Request? {
    val req = response.request
    // Returning null makes OkHttp hand the 401 response back to parse unchanged.
    if (req.tag(Authenticated::class.java) == null) return null
    if (response.priorResponse != null) return null // No refresh loops.
    val code =
      runCatching {
        // peekBody reads at most 8 KiB without consuming the body, so parse can still read the
        // full body when no retry happens.
        apiJson.parseToJsonElement(response.peekBody(8 * 1024).string())
          .jsonObject["error"]?.jsonObject?.get("code")?.jsonPrimitive?.contentOrNull
      }.getOrNull()
    if (code != "token_expired") return null

    // The token this request was sent with is compared against the store to detect a refresh done
    // by another thread.
    val sent = req.header("Authorization")?.removePrefix("Bearer ")
    // Concurrent expired requests queue here, and only the first one issues a refresh; the rest
    // take the reuse branch below.
    return synchronized(refreshLock) {
      val grant = tokens.read() ?: return@synchronized null
      // The request was signed for another account. Give it no grant at all to take.
      val bound = req.tag(BoundSession::class.java)?.id
      if (bound != null && bound != grant.sessionId) return@synchronized null
      if (grant.accessToken != sent) {
        // Another request refreshed meanwhile; reuse its token.
        req.newBuilder().header("Authorization", "Bearer ${grant.accessToken}").build()
      } else {
        // A null result means the refresh failed; refresh has already ended the session if the
        // server rejected it.
        val fresh = refresh(grant.refreshToken, grant.sessionId) ?: return@synchronized null
        // refresh() may have lost the session while it ran.
        if (!tokens.ifSession(grant.sessionId) { tokens.write(fresh) }) return@synchronized null
        req.newBuilder().header("Authorization", "Bearer ${fresh.accessToken}").build()
      }
    }
  }

  /**
   * auth = false keeps report from ending sessions on this call; the session is ended below,
   * guarded by sessionId.
   */
  private fun refresh(refreshToken: String, sessionId: String): Tokens? {
    val body =
      apiJson.encodeToString(
        JsonObject.serializer(),
        buildJsonObject { put("refresh_token", refreshToken) },
      ).toRequestBody(JSON)
    val request =
      Request.Builder()
        .url(root + "auth/refresh")
        .post(body)
        .build()
    return try {
      plain.newCall(request).execute().use { res ->
        when (val result = parse(res, Tokens.serializer(), auth = false)) {
          is ApiResult.Ok -> result.value
          is ApiResult.Err -> {
            if (result.error.http == 401) {
              // The guard keeps a rejected refresh for an old session from signing out a newer
              // one.
              tokens.ifSession(sessionId) { lose(SignOutReason.EXPIRED) }
            }
            if (result.error.code == "suspended") {
              tokens.ifSession(sessionId) { lose(SignOutReason.SUSPENDED) }
            }
            null
          }
        }
      }
    } catch (e: IOException) {
      // On a network failure the tokens are kept, and the caller receives the original
      // token_expired 401, which report leaves alone.
      null
    }
  }

  /** Null when the body carries no error member. */
  private fun errorOf(http: Int, body: JsonObject): ApiError? {
    // An error member that is not an object throws here; the runCatching in parse turns that into
    // badAnswer.
    val error = body["error"]?.jsonObject ?: return null
    val fields =
      error["fields"]?.let {
        // A single non-primitive field value drops the whole map, and fields then becomes empty.
        runCatching { it.jsonObject.mapValues { (_, v) -> v.jsonPrimitive.content } }.getOrNull()
      }
    return ApiError(
      http = http,
      code = error["code"]?.jsonPrimitive?.contentOrNull ?: "server_error",
      message = error["message"]?.jsonPrimitive?.contentOrNull ?: "Something went wrong.",
      fields = fields ?: emptyMap(),
    )
  }

  /** Error for an answer outside the response contract. */
  private fun badAnswer(http: Int): ApiResult.Err =
    ApiResult.Err(
      ApiError(
        http,
        "server_error",
        "Unexpected answer from the server (HTTP $http). [response_contract]",
      ),
    )

  companion object {
    // This media type is used for every request body sent by this client.
    val JSON = "application/json; charset=utf-8".toMediaType()
  }
}
