/*
 * Checks a media source's URL, MIME type and headers before it is used, and turns any path or name
 * into a plain .mp4 file name.
 */
package com.evrimex.app.feature.library

import java.net.URI

internal object MediaSafety {
    /**
     * A URI that fails to parse gives false through getOrDefault, as does any explicit port, user
     * info or fragment.
     */
    fun valid(source: MediaSource): Boolean = runCatching {
        val uri = URI(source.url)
        val host = uri.host
        uri.scheme == "https" && host != null && uri.rawUserInfo == null && uri.port == -1 &&
            uri.rawFragment == null && host.endsWith(".b-cdn.net") &&
            source.mimeType in setOf("video/mp4", "application/vnd.apple.mpegurl", "application/x-mpegURL") &&
            (source.headers.isEmpty() || source.headers.all { (key, value) ->
                key == "Referer" && value == "https://media.example/"
            })
    }.getOrDefault(false)

    fun filename(value: String): String {
        // Example: "a/b:c.mp4" becomes "b_c" here and "b_c.mp4" on return, and a name left blank
        // becomes "video.mp4".
        val raw = value.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^A-Za-z0-9._ -]"), "_")
            .trim(' ', '.').take(140).removeSuffix(".mp4")
        return "${raw.ifBlank { "video" }}.mp4"
    }
}
