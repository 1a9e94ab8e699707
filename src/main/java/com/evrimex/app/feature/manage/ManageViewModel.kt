/*
 * ViewModel for the account management screens: it loads payment settings, payouts, notifications,
 * referral, premium, DMCA and rate pages, and runs the account and payout actions. Every request
 * goes through runCall. It allows one call at a time and resets the busy, error and done flags. It
 * applies a result only while the stored session id still matches the one captured when the
 * ViewModel was built. A payout request first gets a key from the intent store, sends it as an
 * idempotency key, and marks the intent resolved once a payout comes back.
 */
package com.evrimex.app.feature.manage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.auth.SessionManager
import com.evrimex.app.core.auth.SessionState
import com.evrimex.app.core.auth.TokenStore
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.Empty
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ManageViewModel(
    private val api: ApiClient,
    private val tokens: TokenStore,
    private val session: SessionManager,
    private val intents: PayoutIntentStore,
) : ViewModel() {
    /**
     * Captured once. If no token exists this is empty, so current() stays false and every call is
     * refused.
     */
    private val owner = tokens.read()?.sessionId.orEmpty()
    private val user = (session.state.value as? SessionState.SignedIn)?.me?.id.orEmpty()
    /**
     * True when an intent is stored for this user. If reading the store throws, it is also treated
     * as unresolved.
     */
    val unresolved = MutableStateFlow(runCatching { intents.read(user) != null }.getOrDefault(true))
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _error = MutableStateFlow<ApiError?>(null)
    val error: StateFlow<ApiError?> = _error.asStateFlow()
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()
    /** Success after a state-changing action, separate from GET hydration. */
    val actionDone = MutableStateFlow(false)

    val settings = MutableStateFlow<PaymentSettings?>(null)
    val payouts = MutableStateFlow<PayoutPage?>(null)
    val notices = MutableStateFlow<Notices?>(null)
    val referral = MutableStateFlow<Referral?>(null)
    val premium = MutableStateFlow<Premium?>(null)
    val dmca = MutableStateFlow<Dmca?>(null)
    val rates = MutableStateFlow<Rates?>(null)

    /**
     * Checked before a request starts and again when it finishes, so a sign-out or session change
     * during the call discards the result.
     */
    private fun current() = owner.isNotEmpty() && tokens.read()?.sessionId == owner

    fun <T> runCall(
        method: String, path: String, body: JsonElement?,
        serializer: KSerializer<T>, headers: Map<String, String> = emptyMap(),
        success: (T) -> Unit,
    ) {
        // A call made while another is running returns silently. It is neither queued nor
        // reported.
        if (_busy.value || !current()) return
        _busy.value = true; _error.value = null; _done.value = false; actionDone.value = false
        // The finally block clears busy on success, on error and on cancellation alike.
        viewModelScope.launch {
            // Cancellation is rethrown so it never appears as an error. Any other exception,
            // including one thrown by a success callback, becomes a code-0 "validation" error.
            try {
                // actionDone is set only for non-GET methods, so loading a page never signals an
                // action success.
                when (val r = api.call(method, path, body, serializer, true, headers, owner)) {
                    is ApiResult.Ok -> if (current()) { success(r.value); _done.value = true; actionDone.value = method != "GET" }
                    is ApiResult.Err -> if (current()) _error.value = r.error
                }
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { if (current()) _error.value = ApiError(0, "validation", e.message ?: "Local persistence failed. Review history before retrying.") }
            finally { _busy.value = false }
        }
    }

    fun load(page: String, more: Boolean = false) {
        // Only payouts and notifications page with a cursor. For example, more=true with
        // nextCursor "a b" gives "payouts?cursor=a+b".
        val cursor = if (!more) null else if (page == "payouts") payouts.value?.nextCursor else if (page == "notifications") notices.value?.nextCursor else null
        val path = "$page${cursor?.let { "?cursor=${URLEncoder.encode(it, "UTF-8")}" } ?: ""}"
        // An unrecognised page name makes no request and sets no error.
        when (page) {
            "account" -> runCall("GET", path, null, PaymentSettings.serializer()) { settings.value = it }
            "payouts" -> runCall("GET", path, null, PayoutPage.serializer()) { v -> payouts.value = if (more) v.copy(items = orEmptyItems(payouts.value) + v.items) else v }
            "referral" -> runCall("GET", path, null, Referral.serializer()) { referral.value = it }
            "premium" -> runCall("GET", path, null, Premium.serializer()) { premium.value = it }
            "dmca" -> runCall("GET", path, null, Dmca.serializer()) { dmca.value = it }
            "rates" -> runCall("GET", path, null, Rates.serializer()) { rates.value = it }
            "notifications" -> runCall("GET", path, null, Notices.serializer()) { v -> notices.value = if (more) v.copy(items = notices.value?.items.orEmpty() + v.items) else v }
        }
    }
    private fun orEmptyItems(page: PayoutPage?): List<Payout> = page?.items ?: emptyList()
    fun saveSettings(body: JsonObject) = runCall("PATCH", "account", body, PaymentSettings.serializer()) { settings.value = it }
    /**
     * current_password is left out when empty, while new_password is always sent.
     */
    fun password(current: String, new: String) = runCall("POST", "account/password", buildJsonObject { if (current.isNotEmpty()) put("current_password", current); put("new_password", new) }, Empty.serializer()) {}
    fun requestPayout() {
        // Repeats runCall's guard so that no intent key is acquired for a call that would be
        // refused.
        if (_busy.value || !current()) return
        // If acquiring the key throws, the error is set directly and no request is sent.
        val key = try { intents.acquire(user).also { unresolved.value = true } }
        catch (e: Exception) { _error.value = ApiError(0, "validation", e.message ?: "Could not persist request"); return }
        // If the call fails, the intent stays unresolved and unresolved stays true.
        runCall("POST", "payouts", JsonObject(emptyMap()), Payout.serializer(), mapOf("Idempotency-Key" to key)) { p ->
            intents.resolved(user); unresolved.value = false
            // The new payout goes first and any older entry with the same id is dropped. If no
            // page was loaded, payouts stays null.
            payouts.value = payouts.value?.let { it.copy(nextCursor = null, items = listOf(p) + it.items.filter { old -> old.id != p.id }) }
        }
    }
    /**
     * Replaces the matching payout in place and keeps the list order.
     */
    fun cancel(p: Payout) = runCall("POST", "payouts/${p.id}/cancel", null, Payout.serializer()) { updated -> payouts.value = payouts.value?.let { cur -> cur.copy(items = cur.items.map { if (it.id == updated.id) updated else it }) } }
    /**
     * Marks the loaded notices read and zeroes both the page's unread count and the signed-in
     * user's unread counter.
     */
    fun readAll() = runCall("POST", "notifications/read-all", null, Empty.serializer()) { notices.value = notices.value?.copy(items = notices.value!!.items.map { it.copy(read = true) }, unread = 0); (session.state.value as? SessionState.SignedIn)?.me?.let { session.updateMe(it.copy(unreadNotifications = 0)) } }
    fun counter(id: String, body: JsonObject) = runCall("POST", "dmca/$id/counter-notice", body, Empty.serializer()) {}
    /**
     * Signs out only when the returned status is "requested".
     */
    fun deleteAccount(password: String, googleToken: String?) = runCall("DELETE", "account", buildJsonObject { put("confirm", "DELETE"); if (password.isNotBlank()) put("password", password); googleToken?.let { put("google_id_token", it) } }, Deletion.serializer()) { if (it.status == "requested") session.signOut() }
}
