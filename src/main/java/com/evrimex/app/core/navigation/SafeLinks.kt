package com.evrimex.app.core.navigation

import java.net.URI

/**
 * Link Safety. Allowlist-only: anything unknown is dropped.
 *
 * Accepted shapes:
 *  - https://videoapp.example/videos/<code>      (video code: [a-z0-9]{12}, no query)
 *  - https://videoapp.example/payouts
 *  - https://videoapp.example/dmca
 *  - https://videoapp.example/notifications
 *  - the same paths under https://videoapp.example/dashboard/
 *  - videoapp://videos/<code> | videoapp://payouts | videoapp://dmca | videoapp://notifications
 */
object SafeLinks {
    private val HOST = "videoapp.example"
    private val VIDEO = Regex("""/videos/[a-z0-9]{12}""")

    fun parse(raw: String?): InternalLink? {
        if (raw == null || raw.length > 256) return null
        if (raw.any { it.isWhitespace() || it.code < 0x20 }) return null
        // Without percent-escapes the raw path equals the decoded path, so the string checks below
        // see what a decoder would see.
        if ('%' in raw || '\\' in raw) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        // Opaque URIs such as "mailto:x" have no authority or path to check.
        if (uri.isOpaque || uri.rawQuery != null || uri.rawFragment != null || uri.rawUserInfo != null) return null
        // Any explicit port is rejected, even 443.
        if (uri.port != -1) return null
        val scheme = uri.scheme
        val path = when (scheme) {
            "videoapp" -> {
                // Normalize custom scheme into host+path, then validate through the same allowlist.
                val host = uri.rawAuthority
                if (host !in setOf("videos", "payouts", "dmca", "notifications")) return null
                "/$host" + (uri.rawPath ?: "")
            }
            "https" -> {
                // Exact, case-sensitive match, so subdomains and uppercase hosts are dropped.
                if (uri.rawAuthority != HOST) return null
                // Dashboard links are validated like the same path without the /dashboard prefix.
                (uri.rawPath ?: "").removePrefix("/dashboard")
            }
            else -> return null   // unknown scheme → dropped
        }
        return when {
            path == "/payouts" -> InternalLink.Payouts
            path == "/dmca" -> InternalLink.Dmca
            path == "/notifications" -> InternalLink.Notifications
            // matches() checks the whole path, so extra segments or a trailing slash fail.
            VIDEO.matches(path) -> InternalLink.Video(path.substringAfterLast('/'))
            else -> null
        }
    }
}
