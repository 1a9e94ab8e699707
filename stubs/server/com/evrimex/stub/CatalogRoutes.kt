/* The stand-in backend's public catalogue, channels and playback tracking (see StubServer.kt). */
package com.evrimex.stub

import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** One catalogue playback: its video, the viewer's country, and whether it counted as a valid view yet. */
class StoredPlay(val code: String, val country: String, var counted: Boolean = false, val events: MutableList<String> = mutableListOf())

/** Seconds watched after which a playback counts as a valid view. */
const val VALID_AFTER_SEC = 30.0

private const val PAGE = 12

private fun StubState.listed() = videos.filter { it.inCatalog && it.status == "ready" && it.blocked == null }

private fun StubState.views(code: String) = views.filter { it.code == code }.sumOf { it.valid }

private fun StubState.cardJson(v: StoredVideo): JsonObject = buildJsonObject {
    put("code", v.code)
    put("title", v.title)
    put("length", v.length)
    put("views", views(v.code))
    put("uploaded_at", v.createdAt.toString())
    put("thumbnail", "https://vz-stub.b-cdn.net/${v.code}/thumbnail.jpg")
    put("channel", user(v.ownerId).username)
    put("page_url", "https://videoapp.example/v/${v.code}")
}

/** new: newest first; popular: most valid views; trending: most valid views of the last 7 days. */
private fun StubState.sorted(list: List<StoredVideo>, sort: String?): List<StoredVideo> = when (sort) {
    "popular" -> list.sortedWith(compareByDescending<StoredVideo> { views(it.code) }.thenByDescending { it.createdAt })
    "trending" -> list.sortedWith(compareByDescending<StoredVideo> { v -> views.filter { it.code == v.code && !it.day.isBefore(today().minusDays(6)) }.sumOf { it.valid } }.thenByDescending { it.createdAt })
    else -> list.sortedByDescending { it.createdAt }
}

private fun StubState.pageJson(call: Call, list: List<StoredVideo>, extra: JsonObject.() -> JsonObject = { this }): JsonObject {
    val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    val items = list.drop((page - 1) * PAGE).take(PAGE)
    return buildJsonObject {
        put("items", JsonArray(items.map { cardJson(it) }))
        put("page", page)
        put("has_next", page * PAGE < list.size)
    }.extra()
}

private fun StubState.listedVideo(code: String): StoredVideo = listed().firstOrNull { it.code == code } ?: throw Fail(404, "not_found", "This video is not in the catalogue.")

internal fun installCatalog(server: StubServer) {
    val state = server.state

    server.route("GET", "catalog") { call ->
        call.session
        val q = call.query["q"]?.trim()?.lowercase().orEmpty()
        val list = state.listed().filter { q.isEmpty() || q in it.title.lowercase() || q in state.user(it.ownerId).username }
        state.pageJson(call, state.sorted(list, call.query["sort"]))
    }

    server.route("GET", "channels/{}") { call ->
        call.session
        val owner = state.users.firstOrNull { it.username == call.params[0] } ?: throw Fail(404, "not_found", "No such channel.")
        if (call.query["sort"] == "trending") throw Fail(422, "validation", "Channels have no trending sort.")
        val list = state.listed().filter { it.ownerId == owner.id }
        state.pageJson(call, state.sorted(list, call.query["sort"])) {
            JsonObject(this + mapOf("username" to JsonPrimitive(owner.username), "videos" to JsonPrimitive(list.size), "views" to JsonPrimitive(list.sumOf { state.views(it.code) })))
        }
    }

    server.route("GET", "catalog/{}") { call ->
        val viewer = call.user
        val v = state.listedVideo(call.params[0])
        val token = state.token()
        state.plays[token] = StoredPlay(v.code, call.header("x-viewer-country") ?: "US")
        buildJsonObject {
            state.cardJson(v).forEach { (k, e) -> put(k, e) }
            put("description", v.description)
            putJsonObject("stream") {
                put("url", "https://vz-stub.b-cdn.net/${v.code}/playlist.m3u8")
                put("mime_type", "application/vnd.apple.mpegurl")
                put("expires_at", now().plus(Duration.ofHours(2)).toString())
            }
            put("qualities", JsonArray(listOf("360p", "720p", "1080p").map(::JsonPrimitive)))
            put("ad_free", premiumActive(viewer))
            putJsonObject("tracking") { put("token", token); put("interval_sec", 15) }
            put("related", JsonArray(state.sorted(state.listed().filter { it.code != v.code }, "popular").take(6).map { state.cardJson(it) }))
        }
    }

    server.route("GET", "catalog/{}/download") { call ->
        call.session
        val v = state.listedVideo(call.params[0])
        val q = call.query["quality"] ?: "720p"
        mediaJson("https://vz-stub.b-cdn.net/${v.code}/play_$q.mp4", "video/mp4", v.title)
    }

    // Heartbeats: the first event starts a view; reaching VALID_AFTER_SEC makes it a valid view once.
    server.route("POST", "catalog/track") { call ->
        call.session
        val play = state.plays[call.str("t")] ?: throw Fail(404, "not_found", "Unknown playback.")
        val event = call.str("e").orEmpty()
        val position = call.json["p"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val first = play.events.isEmpty()
        play.events += "$event@$position"
        val valid = !play.counted && position >= VALID_AFTER_SEC
        if (valid) play.counted = true
        if (first || valid) state.recordViews(play.code, today(), play.country, if (first) 1 else 0, if (valid) 1 else 0)
        null
    }
}
