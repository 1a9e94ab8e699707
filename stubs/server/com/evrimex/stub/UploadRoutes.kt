/* The stand-in backend's upload slots, URL imports and its tus 1.0.0 endpoint (see StubServer.kt). */
package com.evrimex.stub

import java.io.ByteArrayOutputStream
import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** One reserved upload: its video, the tus credentials and the bytes received so far. */
class StoredUpload(
    val code: String,
    val userId: String,
    val key: String?,
    val length: Long,
    var token: String,
    var tusId: String? = null,
    val bytes: ByteArrayOutputStream = ByteArrayOutputStream(),
    var completed: Boolean = false,
)

private fun slotJson(state: StubState, base: String, u: StoredUpload, title: String) = buildJsonObject {
    put("code", u.code)
    put("title", title)
    putJsonObject("tus") {
        put("endpoint", "$base${StubServer.TUS}")
        putJsonObject("headers") { put("X-Upload-Token", u.token) }
        putJsonObject("metadata") { put("code", u.code); put("filename", title) }
        put("expires_at", now().plusSeconds(3600).toString())
    }
}

internal fun installUploads(server: StubServer) {
    val state = server.state
    val limits = state.config

    server.route("POST", "uploads") { call ->
        val uid = call.session.userId
        val key = call.header("idempotency-key")
        state.uploads.firstOrNull { it.userId == uid && key != null && it.key == key }?.let { u ->
            return@route slotJson(state, server.baseUrl, u, state.videos.first { it.code == u.code }.title)
        }
        val size = call.str("size")?.toLongOrNull() ?: 0L
        val name = call.str("filename").orEmpty()
        val ext = name.substringAfterLast('.', "").lowercase()
        when {
            size <= 0 -> throw Fail(422, "validation", "The file is empty.")
            size > limits.maxBytes -> throw Fail(413, "too_large", "The file is larger than the upload limit.")
            ext !in limits.extensions -> throw Fail(415, "bad_type", "This file type cannot be uploaded.")
        }
        val folder = call.str("folder_id")?.takeIf { id -> state.folders.any { it.id == id && it.ownerId == uid } }
        val title = call.str("title")?.takeIf { it.isNotBlank() } ?: name
        val video = StoredVideo(state.newCode(), uid, title, size, "uploading", folder).also { state.videos += it }
        val upload = StoredUpload(video.code, uid, key, size, state.token()).also { state.uploads += it }
        slotJson(state, server.baseUrl, upload, title)
    }

    server.route("POST", "uploads/{}/refresh") { call ->
        val u = state.uploads.firstOrNull { it.code == call.params[0] && it.userId == call.session.userId } ?: throw Fail(404, "not_found", "This upload does not exist.")
        if (u.completed) throw Fail(409, "upload_finished", "This upload is already finished.")
        u.token = state.token()
        slotJson(state, server.baseUrl, u, state.videos.first { it.code == u.code }.title)
    }

    server.route("POST", "uploads/{}/complete") { call ->
        val u = state.uploads.firstOrNull { it.code == call.params[0] && it.userId == call.session.userId } ?: throw Fail(404, "not_found", "This upload does not exist.")
        val video = state.videos.firstOrNull { it.code == u.code } ?: throw Fail(404, "not_found", "This video was deleted.")
        if (u.bytes.size().toLong() != u.length) throw Fail(409, "upload_incomplete", "Not every byte has arrived yet.")
        if (!u.completed) { u.completed = true; video.status = "processing"; video.pollsLeft = 2 }
        statusJson(video)
    }

    server.route("POST", "uploads/url") { call ->
        val uid = call.session.userId
        val url = call.str("url").orEmpty()
        val uri = runCatching { URI(url) }.getOrNull()
        if (uri?.scheme !in setOf("http", "https") || uri?.host.isNullOrBlank()) throw Fail(422, "validation", "Check the form.", mapOf("url" to "Enter an http(s) link to a video file."))
        val key = call.header("idempotency-key")
        state.uploads.firstOrNull { it.userId == uid && key != null && it.key == key }?.let { u ->
            return@route statusJson(state.videos.first { it.code == u.code })
        }
        val folder = call.str("folder_id")?.takeIf { id -> state.folders.any { it.id == id && it.ownerId == uid } }
        val title = call.str("title") ?: uri!!.path.substringAfterLast('/').ifBlank { "Imported video" }
        val video = StoredVideo(state.newCode(), uid, title, 0, "processing", folder, source = "url").also { state.videos += it }
        state.uploads += StoredUpload(video.code, uid, key, 0, state.token(), completed = true)
        statusJson(video)
    }

    // tus 1.0.0: creation, offset and append.
    server.route("POST", "tus/") { call ->
        val u = state.uploads.firstOrNull { it.token == call.header("x-upload-token") } ?: return@route RawReply(401)
        // Unlike tus 1.0.0, where the server answers 412 when the client's Tus-Resumable version
        // is unsupported, this stub reads no Tus-Resumable request header on any of its tus
        // routes, so every version gets through.
        val length = call.header("upload-length")?.toLongOrNull() ?: return@route RawReply(400)
        val meta = call.header("upload-metadata").orEmpty().split(",").filter { it.isNotBlank() }.associate {
            val (k, v) = (it.trim().split(" ", limit = 2) + "").take(2)
            k to String(Base64.getDecoder().decode(v))
        }
        if (length != u.length || meta["code"] != u.code) return@route RawReply(400)
        val id = newId()
        u.tusId = id
        u.bytes.reset()
        RawReply(201, mapOf("Location" to "${StubServer.TUS}$id", "Tus-Resumable" to "1.0.0"))
    }

    server.route("HEAD", "tus/{}") { call ->
        val u = state.uploads.firstOrNull { it.tusId == call.params[0] } ?: return@route RawReply(404)
        if (u.token != call.header("x-upload-token")) return@route RawReply(403)
        RawReply(200, mapOf("Upload-Offset" to u.bytes.size().toString(), "Upload-Length" to u.length.toString(), "Cache-Control" to "no-store"))
    }

    server.route("PATCH", "tus/{}") { call ->
        val u = state.uploads.firstOrNull { it.tusId == call.params[0] } ?: return@route RawReply(404)
        if (u.token != call.header("x-upload-token")) return@route RawReply(403)
        if (call.header("content-type") != "application/offset+octet-stream") return@route RawReply(415)
        if (call.header("upload-offset")?.toLongOrNull() != u.bytes.size().toLong()) return@route RawReply(409)
        if (u.bytes.size() + call.raw.size > u.length) return@route RawReply(413)
        u.bytes.write(call.raw)
        RawReply(204, mapOf("Upload-Offset" to u.bytes.size().toString(), "Tus-Resumable" to "1.0.0"))
    }
}
