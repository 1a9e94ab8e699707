/* The stand-in backend's config, sign-in, session and account identity routes (see StubServer.kt). */
package com.evrimex.stub

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

private val USERNAME = Regex("[a-z0-9_]{3,30}")
private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

/** The prefix of the id tokens that the Google sign-in stand-in accepts: "google:" + e-mail. */
const val GOOGLE_TOKEN = "google:"

fun usd(micros: Long): String = String.format(Locale.US, "$%,.2f", micros / 1_000_000.0)

fun StubState.meJson(u: User): JsonObject = buildJsonObject {
    val mine = videos.filter { it.ownerId == u.id }
    put("id", u.id)
    put("username", u.username)
    put("email", u.email)
    put("has_password", u.password != null)
    put("google_linked", u.googleEmail != null)
    val balance = balanceMicros(u.id)
    put("balance", usd(balance))
    put("balance_micros", balance)
    put("premium_active", premiumActive(u))
    put("premium_until", u.premiumUntil?.toString())
    put("storage_used", mine.sumOf { it.size })
    put("files_total", mine.size)
    put("unread_notifications", notices.count { it.userId == u.id && !it.read })
    put("referral_link", "https://videoapp.example/r/${u.username}")
    put("created_at", u.createdAt.toString())
}

fun premiumActive(u: User): Boolean = u.premiumUntil?.isAfter(now()) == true

private fun StubState.signIn(call: Call, user: User): JsonObject {
    if (user.suspended) throw Fail(403, "suspended", "This account is suspended.")
    val session = openSession(user, call.str("device_name") ?: "Unknown device", call.header("x-app-version"))
    return buildJsonObject {
        put("user", meJson(user))
        put("tokens", tokensJson(session))
    }
}

private fun tokensJson(s: Session) = buildJsonObject {
    put("access_token", s.access)
    put("refresh_token", s.refresh)
    put("session_id", s.id)
}

internal fun installAuth(server: StubServer) {
    val state = server.state
    server.route("GET", "config") { configJson(state.config, server.baseUrl) }

    server.route("POST", "auth/login") { call ->
        val login = call.str("login").orEmpty().trim()
        val password = call.str("password").orEmpty()
        if (login.isEmpty()) throw Fail(422, "validation", "Check the form.", mapOf("login" to "Enter your username or e-mail."))
        val user = state.users.firstOrNull { it.username.equals(login, true) || it.email.equals(login, true) }
            ?: throw Fail(422, "validation", "Check the form.", mapOf("login" to "No account uses this username or e-mail."))
        if (user.password == null || user.password != password) {
            throw Fail(422, "validation", "Check the form.", mapOf("password" to "The password is not correct."))
        }
        state.signIn(call, user)
    }

    server.route("POST", "auth/register") { call ->
        val username = call.str("username").orEmpty()
        val email = call.str("email").orEmpty()
        val password = call.str("password").orEmpty()
        val ref = call.str("ref")
        val fields = mutableMapOf<String, String>()
        when {
            !USERNAME.matches(username) -> fields["username"] = "Use 3 to 30 lowercase letters, digits or _."
            state.users.any { it.username.equals(username, true) } -> fields["username"] = "This username is taken."
        }
        when {
            !EMAIL.matches(email) -> fields["email"] = "Enter a valid e-mail address."
            state.users.any { it.email.equals(email, true) } -> fields["email"] = "An account already uses this e-mail."
        }
        if (password.length < 8) fields["password"] = "Use at least 8 characters."
        val referrer = ref?.let { r -> state.users.firstOrNull { it.username.equals(r, true) } }
        if (ref != null && referrer == null) fields["ref"] = "No creator has this referral code."
        if (fields.isNotEmpty()) throw Fail(422, "validation", "Check the form.", fields)
        val user = User(newId(), username, email, password, referredBy = referrer?.id).also { state.users += it }
        state.signIn(call, user)
    }

    server.route("POST", "auth/google") { call ->
        val token = call.str("id_token").orEmpty()
        val email = token.removePrefix(GOOGLE_TOKEN)
        // Any token of the form "google:" plus a well-formed address is accepted without a
        // signature check, whereas a real Google ID token is a signed JWT that the server must
        // verify.
        if (!token.startsWith(GOOGLE_TOKEN) || !EMAIL.matches(email)) throw Fail(401, "google_invalid", "Google sign-in could not be verified.")
        val user = state.users.firstOrNull { it.googleEmail == email || it.email.equals(email, true) }
            ?: User(newId(), uniqueName(state, email.substringBefore('@')), email, null, referredBy = call.str("ref")?.let { r -> state.users.firstOrNull { it.username == r }?.id })
                .also { state.users += it }
        user.googleEmail = email
        state.signIn(call, user)
    }

    server.route("POST", "auth/forgot") { call ->
        val email = call.str("email").orEmpty()
        if (!EMAIL.matches(email)) throw Fail(422, "validation", "Check the form.", mapOf("email" to "Enter a valid e-mail address."))
        // No account is looked up and nothing is sent; every well-formed address gets this same
        // reply.
        buildJsonObject { put("message", "If an account uses $email, a reset link is on its way.") }
    }

    server.route("POST", "auth/refresh") { call ->
        val session = state.sessions.firstOrNull { it.refresh == call.str("refresh_token") }
            ?: throw Fail(401, "invalid_refresh", "Sign in again.")
        if (state.user(session.userId).suspended) throw Fail(403, "suspended", "This account is suspended.")
        session.access = state.token()
        session.refresh = state.token()
        session.accessExpires = now().plusMillis(state.accessTtlMs)
        tokensJson(session)
    }

    server.route("POST", "auth/logout") { call -> state.sessions.remove(call.session); null }

    server.route("GET", "auth/sessions") { call ->
        buildJsonObject {
            putJsonArray("items") {
                state.sessions.filter { it.userId == call.session.userId }.sortedByDescending { it.lastUsedAt }.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id)
                        put("device_name", s.deviceName)
                        put("current", s.id == call.session.id)
                        put("last_used_at", s.lastUsedAt.toString())
                        put("app_version", s.appVersion)
                    })
                }
            }
        }
    }

    server.route("DELETE", "auth/sessions/{}") { call ->
        val target = state.sessions.firstOrNull { it.id == call.params[0] && it.userId == call.session.userId }
            ?: throw Fail(404, "not_found", "This device is no longer signed in.")
        state.sessions.remove(target)
        null
    }

    server.route("GET", "me") { call -> state.meJson(call.user) }
}

private fun uniqueName(state: StubState, base: String): String {
    val clean = base.lowercase().replace(Regex("[^a-z0-9_]"), "_").take(24).padEnd(3, '_')
    var name = clean
    var n = 1
    while (state.users.any { it.username == name }) name = clean + n++
    return name
}

private fun configJson(c: StubConfig, base: String) = buildJsonObject {
    put("min_version_code", c.minVersionCode)
    put("latest_version_code", c.latestVersionCode)
    put("update_url_play", "https://play.google.com/store/apps/details?id=com.evrimex.app")
    put("update_url_apk", "$base/download/app.apk")
    put("maintenance", c.maintenance)
    put("maintenance_message", c.maintenanceMessage)
    put("google_login", c.googleLogin)
    put("google_server_client_id", if (c.googleLogin) "stub-web-client.apps.example" else null)
    putJsonObject("upload") {
        put("max_bytes", c.maxBytes)
        put("extensions", buildJsonArray { c.extensions.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) } })
        put("caption_max_bytes", 512 * 1024)
    }
    putJsonObject("payout") { put("min_micros", c.payoutMinMicros) }
    putJsonObject("urls") {
        put("web", "https://videoapp.example")
        put("forgot_password", "https://videoapp.example/forgot")
        put("terms", "https://videoapp.example/terms")
        put("privacy", "https://videoapp.example/privacy")
        put("dmca", "https://videoapp.example/dmca")
        put("report", "https://videoapp.example/report")
        put("support", "https://videoapp.example/support")
        put("premium", "https://videoapp.example/premium")
    }
}
