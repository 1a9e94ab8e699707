/* The stand-in backend's account pages: payment settings, password, payouts, notifications, referral, premium, DMCA, rates (see StubServer.kt). */
package com.evrimex.stub

import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class StoredNotice(
    val id: String,
    val userId: String,
    val title: String,
    var read: Boolean = false,
    val body: String = "",
    /** An in-app link (what SafeLinks accepts) the notice opens. */
    val deeplink: String = "",
    val createdAt: java.time.Instant = now(),
)

class StoredPayout(
    val id: String,
    val userId: String,
    val amountMicros: Long,
    val method: String,
    val address: String,
    var status: String = "pending",
    /** The Idempotency-Key the request came with. */
    val key: String?,
    val createdAt: java.time.Instant = now(),
)

class StoredTakedown(val id: String, val userId: String, val code: String, val title: String, var state: String = "taken_down", var counter: String? = null)

val PAYOUT_METHODS = listOf("paypal", "usdt_trc20", "bank")
private val ALLOWED_DOMAINS = listOf("paypal.me")

/** Earned less every payout that was not cancelled. */
fun StubState.balanceMicros(userId: String): Long =
    earnedMicros(userId) - payouts.filter { it.userId == userId && it.status != "cancelled" }.sumOf { it.amountMicros }

fun StubState.addNotice(user: User, title: String, deeplink: String = "", body: String = ""): StoredNotice =
    StoredNotice(newId(), user.id, title, body = body, deeplink = deeplink).also { notices += it }

private fun nextPayDay() = today().with(TemporalAdjusters.next(DayOfWeek.MONDAY))

private fun payoutJson(p: StoredPayout) = buildJsonObject {
    put("id", p.id)
    put("amount_micros", p.amountMicros)
    put("method", p.method)
    put("address", p.address)
    put("status", p.status)
    put("pay_day", nextPayDay().toString())
    put("created_at", p.createdAt.toString())
}

private fun settingsJson(u: User) = buildJsonObject {
    put("payout_method", u.payoutMethod)
    put("payout_address", u.payoutAddress)
    put("payout_methods_available", JsonArray(PAYOUT_METHODS.map(::JsonPrimitive)))
    put("allowed_domains", JsonArray(ALLOWED_DOMAINS.map(::JsonPrimitive)))
}

/** A page of [items] from the cursor (an offset) on. */
private fun <T> page(call: Call, items: List<T>, size: Int = 10): Pair<List<T>, String?> {
    val from = call.query["cursor"]?.toIntOrNull() ?: 0
    return items.drop(from).take(size) to (from + size).takeIf { it < items.size }?.toString()
}

internal fun installManage(server: StubServer) {
    val state = server.state

    server.route("GET", "account") { call -> settingsJson(call.user) }

    server.route("PATCH", "account") { call ->
        val u = call.user
        val method = call.str("payout_method")
        val address = call.str("payout_address")?.trim()
        val fields = mutableMapOf<String, String>()
        if (method != null && method !in PAYOUT_METHODS) fields["payout_method"] = "Pick one of the offered methods."
        if (address != null && address.length < 5) fields["payout_address"] = "Enter the full payout address."
        if (fields.isNotEmpty()) throw Fail(422, "validation", "Check the form.", fields)
        if (method != null) u.payoutMethod = method
        if (address != null) u.payoutAddress = address
        settingsJson(u)
    }

    server.route("DELETE", "account") { call ->
        val u = call.user
        if (call.str("confirm") != "DELETE") throw Fail(422, "validation", "Confirm the deletion.")
        val google = call.str("google_id_token")
        val ok = when {
            // A Google ID token passes this check when it equals GOOGLE_TOKEN followed by the
            // account's googleEmail. A real Google ID token is a signed JWT, and a backend checks
            // its signature and audience before it trusts it.
            google != null -> google == GOOGLE_TOKEN + u.googleEmail
            else -> u.password != null && call.str("password") == u.password
        }
        if (!ok) throw Fail(422, "validation", "Check the form.", mapOf("password" to "The password is not correct."))
        u.deletionRequested = true
        state.sessions.removeAll { it.userId == u.id }
        buildJsonObject { put("status", "requested"); put("message", "Your account will be deleted within 30 days.") }
    }

    server.route("POST", "account/password") { call ->
        val u = call.user
        val new = call.str("new_password").orEmpty()
        if (u.password != null && call.str("current_password") != u.password) {
            throw Fail(422, "validation", "Check the form.", mapOf("current_password" to "The current password is not correct."))
        }
        if (new.length < 8) throw Fail(422, "validation", "Check the form.", mapOf("new_password" to "Use at least 8 characters."))
        u.password = new
        null
    }

    server.route("GET", "payouts") { call ->
        val u = call.user
        val mine = state.payouts.filter { it.userId == u.id }.sortedByDescending { it.createdAt }
        val (items, next) = page(call, mine)
        val balance = state.balanceMicros(u.id)
        val reason = when {
            u.payoutMethod == null || u.payoutAddress == null -> "Add a payout method first."
            balance < state.config.payoutMinMicros -> "The balance is below the minimum payout."
            mine.any { it.status == "pending" } -> "A payout is already pending."
            else -> null
        }
        buildJsonObject {
            put("balance_micros", balance)
            put("payable_micros", if (reason == null) balance else 0L)
            put("min_micros", state.config.payoutMinMicros)
            put("method", u.payoutMethod)
            put("address", u.payoutAddress)
            put("next_pay_day", nextPayDay().toString())
            put("can_request", reason == null)
            put("reason_if_not", reason)
            put("items", JsonArray(items.map(::payoutJson)))
            put("next_cursor", next)
        }
    }

    server.route("POST", "payouts") { call ->
        val u = call.user
        val key = call.header("idempotency-key")
        state.payouts.firstOrNull { it.userId == u.id && key != null && it.key == key }?.let { return@route payoutJson(it) }
        val balance = state.balanceMicros(u.id)
        val method = u.payoutMethod
        val address = u.payoutAddress
        when {
            method == null || address == null -> throw Fail(422, "payout_unavailable", "Add a payout method first.")
            balance < state.config.payoutMinMicros -> throw Fail(422, "payout_unavailable", "The balance is below the minimum payout of ${usd(state.config.payoutMinMicros)}.")
            state.payouts.any { it.userId == u.id && it.status == "pending" } -> throw Fail(409, "payout_pending", "A payout is already pending.")
        }
        payoutJson(StoredPayout(newId(), u.id, balance, method!!, address!!, key = key).also { state.payouts += it })
    }

    server.route("POST", "payouts/{}/cancel") { call ->
        val p = state.payouts.firstOrNull { it.id == call.params[0] && it.userId == call.session.userId } ?: throw Fail(404, "not_found", "This payout does not exist.")
        if (p.status != "pending") throw Fail(409, "payout_final", "Only a pending payout can be cancelled.")
        p.status = "cancelled"
        payoutJson(p)
    }

    server.route("GET", "notifications") { call ->
        val mine = state.notices.filter { it.userId == call.session.userId }.sortedByDescending { it.createdAt }
        val (items, next) = page(call, mine)
        buildJsonObject {
            put("items", JsonArray(items.map { n ->
                buildJsonObject {
                    put("id", n.id)
                    put("title", n.title)
                    put("body", n.body)
                    put("deeplink", n.deeplink)
                    put("read", n.read)
                    put("created_at", n.createdAt.toString())
                }
            }))
            put("next_cursor", next)
            put("unread", mine.count { !it.read })
        }
    }

    server.route("POST", "notifications/read-all") { call ->
        state.notices.filter { it.userId == call.session.userId }.forEach { it.read = true }
        null
    }

    server.route("GET", "referral") { call ->
        val u = call.user
        val people = state.users.filter { it.referredBy == u.id }
        val earned = people.map { it to state.earnedMicros(it.id) * REFERRAL_PERCENT / 100 }
        buildJsonObject {
            put("link", "https://videoapp.example/r/${u.username}")
            put("percent", REFERRAL_PERCENT.toDouble())
            put("count", people.size)
            put("total_micros", earned.sumOf { it.second })
            put("items", JsonArray(earned.map { (p, e) ->
                buildJsonObject { put("username", p.username); put("joined_at", p.createdAt.toString()); put("earned_micros", e) }
            }))
        }
    }

    server.route("GET", "premium") { call ->
        val u = call.user
        buildJsonObject {
            put("active", premiumActive(u))
            put("until", u.premiumUntil?.toString())
            put("web_url", "https://videoapp.example/premium")
        }
    }

    server.route("GET", "dmca") { call ->
        val mine = state.takedowns.filter { it.userId == call.session.userId }
        buildJsonObject {
            put("strikes", mine.count { it.state == "taken_down" })
            put("strike_limit", 3)
            put("items", JsonArray(mine.map { t ->
                buildJsonObject {
                    put("report_id", t.id)
                    put("code", t.code)
                    put("title", t.title)
                    put("kind", "copyright")
                    put("claimant", "Rights Holder Ltd")
                    put("state", t.state)
                    put("taken_down_at", today().toString())
                }
            }))
        }
    }

    server.route("POST", "dmca/{}/counter-notice") { call ->
        val t = state.takedowns.firstOrNull { it.id == call.params[0] && it.userId == call.session.userId } ?: throw Fail(404, "not_found", "This report does not exist.")
        val statement = call.str("statement")?.trim().orEmpty()
        if (statement.length < 20) throw Fail(422, "validation", "Check the form.", mapOf("statement" to "Explain in at least 20 characters why the takedown is wrong."))
        if (t.state != "taken_down") throw Fail(409, "counter_exists", "A counter-notice was already filed.")
        t.state = "counter_notice"
        t.counter = statement
        null
    }

    server.route("GET", "rates") { _ ->
        buildJsonObject {
            put("tiers", JsonArray(RATE_TIERS.map { (tier, countries, usd) ->
                buildJsonObject { put("tier", tier); put("usd_per_10k", usd); put("countries", JsonArray(countries.map(::JsonPrimitive))) }
            }))
            put("min_payout_micros", state.config.payoutMinMicros)
        }
    }
}

const val REFERRAL_PERCENT = 10L
