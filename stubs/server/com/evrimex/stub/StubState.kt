/* The stand-in backend's stored state (see StubServer.kt): accounts, sessions, tokens and config. */
package com.evrimex.stub

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong

class User(
    val id: String,
    var username: String,
    var email: String,
    var password: String?,
    var googleEmail: String? = null,
    val createdAt: Instant = now(),
    var suspended: Boolean = false,
    /** Set only by tests: the stub has no billing, so nobody is premium otherwise. */
    var premiumUntil: Instant? = null,
    val referredBy: String? = null,
    var payoutMethod: String? = null,
    var payoutAddress: String? = null,
    var deletionRequested: Boolean = false,
)

class Session(
    val id: String,
    val userId: String,
    val deviceName: String,
    var appVersion: String?,
    var access: String,
    var accessExpires: Instant,
    var refresh: String,
    var lastUsedAt: Instant = now(),
)

/** The values of `config`; a run may change them (maintenance, a higher minimum version). */
class StubConfig(
    var minVersionCode: Int = 1,
    var latestVersionCode: Int = 21,
    var maintenance: Boolean = false,
    var maintenanceMessage: String? = null,
    var googleLogin: Boolean = true,
    var maxBytes: Long = 2L * 1024 * 1024 * 1024,
    var extensions: List<String> = listOf("mp4", "mov", "mkv", "webm", "avi"),
    var payoutMinMicros: Long = 10_000_000,
)

class StubState(var config: StubConfig = StubConfig()) {
    lateinit var server: StubServer
    val users = mutableListOf<User>()
    val sessions = mutableListOf<Session>()
    val videos = mutableListOf<StoredVideo>()
    val folders = mutableListOf<StoredFolder>()
    val views = mutableListOf<StoredView>()
    val notices = mutableListOf<StoredNotice>()
    val payouts = mutableListOf<StoredPayout>()
    val takedowns = mutableListOf<StoredTakedown>()
    val uploads = mutableListOf<StoredUpload>()
    /** Playback tokens of catalogue views: token → video code, and whether the view counted yet. */
    val plays = mutableMapOf<String, StoredPlay>()
    /** How long an access token lives; a test may shorten it to see token_expired and auth/refresh. */
    var accessTtlMs = 15 * 60_000L

    /** Forgets everything stored, as a freshly started server. */
    @Synchronized
    fun reset() {
        users.clear(); sessions.clear(); videos.clear(); folders.clear(); views.clear(); notices.clear()
        payouts.clear(); takedowns.clear(); uploads.clear(); plays.clear()
        config = StubConfig()
        accessTtlMs = 15 * 60_000L
    }
    private val counter = AtomicLong()

    fun serial(): Long = counter.incrementAndGet()

    fun user(id: String): User = users.first { it.id == id }

    /** Creates an account directly, as if it had registered. */
    fun addUser(username: String, email: String, password: String?): User =
        User(newId(), username, email, password).also { users += it }

    /** Refuses API calls while in maintenance, and from app builds below the minimum version. */
    fun gate(path: String, appVersion: String?) {
        if (path == "config") return
        if (config.maintenance) throw Fail(503, "maintenance", config.maintenanceMessage ?: "Down for maintenance.")
        val code = appVersion?.substringAfter('(', "")?.substringBefore(')')?.toIntOrNull()
        if (code != null && code < config.minVersionCode) throw Fail(426, "upgrade_required", "Update the app to continue.")
    }

    fun openSession(user: User, deviceName: String, appVersion: String?): Session {
        val session = Session(newId(), user.id, deviceName, appVersion, token(), now().plusMillis(accessTtlMs), token())
        sessions += session
        return session
    }

    fun token(): String = newId().replace("-", "") + serial()

    fun authenticate(header: String?): Session {
        val token = header?.removePrefix("Bearer ")?.trim() ?: throw Fail(401, "unauthenticated", "Sign in again.")
        val session = sessions.firstOrNull { it.access == token } ?: throw Fail(401, "unauthenticated", "Sign in again.")
        if (user(session.userId).suspended) throw Fail(403, "suspended", "This account is suspended.")
        if (now().isAfter(session.accessExpires)) throw Fail(401, "token_expired", "The access token expired.")
        session.lastUsedAt = now()
        return session
    }

    /** Makes every access token of [userId] expire now. */
    fun expireAccess(userId: String) = sessions.filter { it.userId == userId }.forEach { it.accessExpires = now().minusSeconds(1) }
}
