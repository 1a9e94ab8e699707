package com.evrimex.app.feature.manage

import java.io.File
import java.security.MessageDigest
import java.util.UUID

/** Per-user durable idempotency intent. Key and user are bound so stale or foreign files cannot be
 *  replayed into a different account. Corrupt same-user state is fail-closed, never regenerated. */
class PayoutIntentStore(
    private val file: File,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    data class Intent(val user: String, val key: String, val created: Long)

    @Synchronized
    fun read(user: String): Intent? {
        val f = target(user)
        if (!f.exists()) return null
        val lines = f.readLines()
        /**
         * A wrong line count or a different user id fails closed instead of returning null, so no
         * fresh key is minted over unresolved state.
         */
        if (lines.size != 3 || lines[0] != user) {
            throw IllegalArgumentException("Unresolved payment intent is unreadable. Review payout history and contact support before retrying.")
        }
        /**
         * A non-numeric timestamp throws NumberFormatException, also failing closed.
         */
        return Intent(lines[0], lines[1], lines[2].toLong())
    }

    @Synchronized
    fun acquire(user: String): String {
        read(user)?.let {
            // An existing key may only be replayed within 23 hours of its creation.
            if (now() - it.created !in 0 until 82_800_000L) {
                throw IllegalArgumentException("Unresolved payout is outside the safe replay window. Review history and contact support; do not submit another request.")
            }
            return it.key
        }
        val intent = Intent(user, UUID.randomUUID().toString(), now())
        val f = target(user)
        f.parentFile?.mkdirs()
        val tmp = File("${f.path}.tmp")
        // Write to a side file, fsync, then rename, so a crash mid-write never leaves a
        // half-written intent at the target path.
        tmp.outputStream().use {
            it.write("${intent.user}\n${intent.key}\n${intent.created}".toByteArray())
            it.fd.sync()
        }
        check(tmp.renameTo(f)) { "Could not persist payment request." }
        return intent.key
    }

    @Synchronized
    fun resolved(user: String) {
        val f = target(user)
        // A missing file is not an error, so repeated calls are harmless.
        if (f.exists() && !f.delete()) {
            throw IllegalStateException("Payment accepted but local intent could not be cleared. Review history; retry only the existing key.")
        }
    }

    /** Per-user file: the base path suffixed with the hex SHA-256 of the user id. */
    private fun target(user: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(user.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File("${file.path}.$digest")
    }
}
