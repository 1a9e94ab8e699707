/* The stand-in backend's videos, folders, home dashboard and statistics (see StubServer.kt). */
package com.evrimex.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class StoredVideo(
    val code: String,
    val ownerId: String,
    var title: String,
    var size: Long,
    var status: String = "processing",
    var folderId: String? = null,
    val createdAt: Instant = now(),
    var description: String? = null,
    var length: Int = 0,
    var inCatalog: Boolean = false,
    var source: String = "tus",
    /** Status polls left before processing finishes. */
    var pollsLeft: Int = 2,
    var blocked: String? = null,
)

class StoredFolder(val id: String, val ownerId: String, var name: String)

/** Views of one video on one UTC day from one country, with what they earned. */
class StoredView(val code: String, val ownerId: String, val day: LocalDate, val country: String, var started: Int, var valid: Int, var earnedMicros: Long, var reversed: Boolean = false)

private val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

/** A fresh video code: 12 lowercase letters and digits. */
fun StubState.newCode(): String {
    val random = java.util.Random(serial() * 7919 + System.nanoTime())
    while (true) {
        val code = (1..12).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
        if (videos.none { it.code == code }) return code
    }
}

fun today(): LocalDate = LocalDate.now(ZoneOffset.UTC)

/** Stores a finished video of [owner], as if uploaded and processed. */
fun StubState.addVideo(owner: User, title: String, size: Long = 1_000_000, status: String = "ready", folderId: String? = null, inCatalog: Boolean = false, createdAt: Instant = now()): StoredVideo =
    StoredVideo(newCode(), owner.id, title, size, status, folderId, createdAt, length = 60, inCatalog = inCatalog).also { videos += it }

/** Records [started] started and [valid] valid views of [code]; valid views earn at the country's tier rate. */
fun StubState.recordViews(code: String, day: LocalDate, country: String, started: Int, valid: Int) {
    val v = videos.first { it.code == code }
    val earned = valid * microsPerView(country)
    val row = views.firstOrNull { it.code == code && it.day == day && it.country == country }
    if (row == null) views += StoredView(code, v.ownerId, day, country, started, valid, earned)
    else { row.started += started; row.valid += valid; row.earnedMicros += earned }
}

/** What one valid view earns: the tier's rate per 10,000 views. */
fun microsPerView(country: String): Long = (RATE_TIERS.first { country in it.second || it.second.isEmpty() }.third * 100).toLong()

/** Rate tiers: number, countries (empty: everywhere else), USD per 10,000 valid views. */
val RATE_TIERS = listOf(
    Triple(1, listOf("US", "GB", "CA", "AU", "DE"), 40.0),
    Triple(2, listOf("FR", "NL", "JP", "ID", "BR"), 20.0),
    Triple(3, emptyList<String>(), 8.0),
)

fun StubState.earnedMicros(userId: String): Long = views.filter { it.ownerId == userId && !it.reversed }.sumOf { it.earnedMicros }

private fun StubState.viewsOf(code: String) = views.filter { it.code == code }

fun StubState.videoJson(v: StoredVideo, base: String): JsonObject = buildJsonObject {
    val seen = viewsOf(v.code)
    put("code", v.code)
    put("status", v.status)
    put("progress", progress(v))
    put("playable", v.status == "ready")
    putJsonArray("resolutions") { if (v.status == "ready") listOf("360p", "720p", "1080p").forEach { add(JsonPrimitive(it)) } }
    put("length", v.length)
    put("error", if (v.status == "failed") "The file could not be processed." else null)
    put("thumbnail", "https://vz-stub.b-cdn.net/${v.code}/thumbnail.jpg")
    put("title", v.title)
    put("size", v.size)
    put("storage", v.size)
    put("views", seen.sumOf { it.valid })
    put("views_started", seen.sumOf { it.started })
    put("folder_id", v.folderId)
    put("source", v.source)
    put("in_catalog", v.inCatalog)
    put("blocked", v.blocked)
    put("embed_url", "https://videoapp.example/e/${v.code}")
    put("download_url", "https://videoapp.example/d/${v.code}")
    put("embed_code", "<iframe src=\"https://videoapp.example/e/${v.code}\" allowfullscreen></iframe>")
    put("uploaded_at", v.createdAt.toString())
    put("description", v.description)
}

private fun progress(v: StoredVideo) = when (v.status) { "ready", "failed" -> 100; "processing" -> 100 - 40 * v.pollsLeft.coerceIn(0, 2); else -> 0 }

fun statusJson(v: StoredVideo) = buildJsonObject {
    put("code", v.code)
    put("status", v.status)
    put("progress", progress(v))
    put("playable", v.status == "ready")
    put("length", v.length)
    put("thumbnail", "https://vz-stub.b-cdn.net/${v.code}/thumbnail.jpg")
}

/** One day's point; earned_micros is gross: reversed views still count in it, and stats give them apart as reversed_micros. */
fun dayJson(day: String, rows: List<StoredView>) = buildJsonObject {
    put("day", day)
    put("views", rows.sumOf { it.valid })
    put("views_started", rows.sumOf { it.started })
    put("earned_micros", rows.sumOf { it.earnedMicros })
}

/** The days from..to as DayPoints, and their total. */
fun daysJson(from: LocalDate, to: LocalDate, rows: List<StoredView>): Pair<JsonArray, JsonObject> {
    val inRange = rows.filter { !it.day.isBefore(from) && !it.day.isAfter(to) }
    val days = generateSequence(from) { it.plusDays(1) }.takeWhile { !it.isAfter(to) }
        .map { d -> dayJson(d.toString(), inRange.filter { it.day == d }) }.toList()
    return JsonArray(days) to dayJson("$from..$to", inRange)
}

/** The range of a stats query: range=custom&from&to, or range=Nd ending today. */
fun range(call: Call): Pair<LocalDate, LocalDate> {
    val r = call.query["range"] ?: "30d"
    return try {
        if (r == "custom") LocalDate.parse(call.query["from"]) to LocalDate.parse(call.query["to"])
        else today().minusDays(r.removeSuffix("d").toLong() - 1) to today()
    } catch (e: Exception) {
        throw Fail(422, "validation", "Unknown range.")
    }
}

private fun StubState.ownVideo(call: Call): StoredVideo =
    videos.firstOrNull { it.code == call.params[0] && it.ownerId == call.session.userId } ?: throw Fail(404, "not_found", "This video does not exist.")

private fun StubState.checkFolder(userId: String, id: String?) {
    if (id != null && folders.none { it.id == id && it.ownerId == userId }) throw Fail(422, "validation", "This folder does not exist.")
}

private fun folderJson(f: StoredFolder, files: Int) = buildJsonObject { put("id", f.id); put("name", f.name); put("files", files) }

private fun sortKey(sort: String?): Comparator<StoredVideo> = when (sort) {
    "title" -> compareBy { it.title.lowercase() }
    "size" -> compareBy { it.size }
    "duration" -> compareBy { it.length }
    else -> compareBy { it.createdAt }
}

internal fun installLibrary(server: StubServer) {
    val state = server.state
    server.route("GET", "home") { call ->
        val uid = call.session.userId
        val mine = state.views.filter { it.ownerId == uid }
        val (last7, _) = daysJson(today().minusDays(6), today(), mine)
        val videos = state.videos.filter { it.ownerId == uid }
        buildJsonObject {
            put("me", state.meJson(call.user))
            put("today", dayJson(today().toString(), mine.filter { it.day == today() }))
            put("pending_micros", state.balanceMicros(uid))
            put("last7", last7)
            put("processing", JsonArray(videos.filter { it.status == "processing" || it.status == "uploading" }.map(::statusJson)))
            put("recent", JsonArray(videos.sortedByDescending { it.createdAt }.take(5).map { state.videoJson(it, server.baseUrl) }))
        }
    }

    server.route("GET", "videos") { call ->
        val uid = call.session.userId
        val q = call.query["q"]?.trim()?.lowercase()
        val status = call.query["status"]
        val folder = call.query["folder_id"]
        var list = state.videos.filter { it.ownerId == uid }
            .filter { q.isNullOrEmpty() || q in it.title.lowercase() }
            .filter { status == null || it.status == status || (status == "processing" && it.status in setOf("uploading", "queued", "encoding")) }
            .filter { folder == null || (if (folder == "0") it.folderId == null else it.folderId == folder) }
        list = if (call.query["sort"] == "views") list.sortedBy { v -> state.views.filter { it.code == v.code }.sumOf { it.valid } } else list.sortedWith(sortKey(call.query["sort"]))
        if (call.query["dir"] != "asc") list = list.reversed()
        val limit = (call.query["limit"]?.toIntOrNull() ?: 20).coerceIn(1, 100)
        val offset = call.query["cursor"]?.toIntOrNull() ?: 0
        buildJsonObject {
            put("items", JsonArray(list.drop(offset).take(limit).map { state.videoJson(it, server.baseUrl) }))
            put("next_cursor", if (offset + limit < list.size) (offset + limit).toString() else null)
            put("total", list.size)
        }
    }

    server.route("POST", "videos/status") { call ->
        val codes = (call.json["codes"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
        val mine = state.videos.filter { it.code in codes && it.ownerId == call.session.userId }
        // No file is encoded: a processing video turns ready once pollsLeft reaches zero through
        // these calls, so two polls (the default) finish it however little time has passed.
        mine.filter { it.status == "processing" }.forEach { v -> if (--v.pollsLeft <= 0) v.status = "ready" }
        buildJsonObject { put("items", JsonArray(mine.map(::statusJson))) }
    }

    server.route("POST", "videos/bulk") { call ->
        val uid = call.session.userId
        val codes = (call.json["codes"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.distinct()
        val action = call.str("action")
        val folder = call.str("folder_id")
        if (action == "move") state.checkFolder(uid, folder)
        var done = 0
        var notFound = 0
        var failed = 0
        codes.forEach { code ->
            val v = state.videos.firstOrNull { it.code == code && it.ownerId == uid }
            when {
                v == null -> notFound++
                action == "delete" -> { state.videos.remove(v); done++ }
                action == "move" -> { v.folderId = folder; done++ }
                else -> failed++
            }
        }
        buildJsonObject { put("done", done); put("failed", failed); put("not_found", notFound) }
    }

    server.route("GET", "videos/{}") { call -> state.videoJson(state.ownVideo(call), server.baseUrl) }

    server.route("PATCH", "videos/{}") { call ->
        val v = state.ownVideo(call)
        val body = call.json
        if ("title" in body) {
            val title = call.str("title")?.trim()
            if (title.isNullOrEmpty()) throw Fail(422, "validation", "Check the form.", mapOf("title" to "The title cannot be empty."))
            v.title = title.take(200)
        }
        if ("description" in body) v.description = call.str("description")
        if ("folder_id" in body) call.str("folder_id").let { state.checkFolder(v.ownerId, it); v.folderId = it }
        if ("in_catalog" in body) {
            val listed = body["in_catalog"]!!.jsonPrimitive.contentOrNull == "true"
            if (listed && v.status != "ready") throw Fail(422, "validation", "Only ready videos can be listed.")
            v.inCatalog = listed
        }
        state.videoJson(v, server.baseUrl)
    }

    server.route("DELETE", "videos/{}") { call -> state.videos.remove(state.ownVideo(call)); null }

    server.route("GET", "videos/{}/playback") { call ->
        val v = state.ownVideo(call)
        if (v.status != "ready") throw Fail(409, "not_ready", "This video is still processing.")
        mediaJson("https://vz-stub.b-cdn.net/${v.code}/playlist.m3u8", "application/vnd.apple.mpegurl", v.title)
    }

    server.route("GET", "videos/{}/download") { call ->
        val v = state.ownVideo(call)
        if (v.status != "ready") throw Fail(409, "not_ready", "This video is still processing.")
        val q = call.query["quality"] ?: "720p"
        mediaJson("https://vz-stub.b-cdn.net/${v.code}/play_$q.mp4", "video/mp4", v.title)
    }

    server.route("GET", "videos/{}/preview") { call ->
        val v = state.ownVideo(call)
        buildJsonObject { put("player_url", "https://videoapp.example/e/${v.code}?preview=1"); put("expires_at", now().plusSeconds(3600).toString()) }
    }

    server.route("GET", "videos/{}/stats") { call ->
        val v = state.ownVideo(call)
        val (from, to) = range(call)
        val rows = state.views.filter { it.code == v.code }
        val (days, total) = daysJson(from, to, rows)
        buildJsonObject { put("days", days); put("total", total); put("reversed", rows.any { it.reversed }) }
    }

    server.route("GET", "stats") { call ->
        val (from, to) = range(call)
        val rows = state.views.filter { it.ownerId == call.session.userId }
        val (days, total) = daysJson(from, to, rows)
        buildJsonObject {
            put("days", days)
            put("total", total)
            put("settled_through", today().minusDays(1).toString())
            put("reversed_micros", rows.filter { it.reversed && !it.day.isBefore(from) && !it.day.isAfter(to) }.sumOf { it.earnedMicros })
        }
    }

    server.route("GET", "stats/countries") { call ->
        val (from, to) = range(call)
        val rows = state.views.filter { it.ownerId == call.session.userId && !it.day.isBefore(from) && !it.day.isAfter(to) }
        JsonArray(rows.groupBy { it.country }.map { (country, list) ->
            buildJsonObject {
                put("country", country)
                put("views", list.sumOf { it.valid })
                put("views_started", list.sumOf { it.started })
                put("earned_micros", list.sumOf { it.earnedMicros })
            }
        })
    }

    server.route("GET", "stats/top-videos") { call ->
        val (from, to) = range(call)
        val limit = call.query["limit"]?.toIntOrNull() ?: 20
        val rows = state.views.filter { it.ownerId == call.session.userId && !it.day.isBefore(from) && !it.day.isAfter(to) }
        JsonArray(rows.groupBy { it.code }.map { (code, list) ->
            val title = state.videos.firstOrNull { it.code == code }?.title ?: code
            Triple(code, title, list)
        }.sortedByDescending { (_, _, list) -> list.sumOf { it.earnedMicros } }.take(limit).map { (code, title, list) ->
            buildJsonObject {
                put("code", code)
                put("title", title)
                put("views", list.sumOf { it.valid })
                put("earned_micros", list.sumOf { it.earnedMicros })
                put("reversed", list.any { it.reversed })
            }
        })
    }

    server.route("GET", "folders") { call ->
        val uid = call.session.userId
        val mine = state.videos.filter { it.ownerId == uid }
        buildJsonObject {
            put("items", JsonArray(state.folders.filter { it.ownerId == uid }.sortedBy { it.name.lowercase() }.map { f -> folderJson(f, mine.count { it.folderId == f.id }) }))
            put("files_total", mine.size)
            put("files_root", mine.count { it.folderId == null })
        }
    }

    server.route("POST", "folders") { call ->
        val uid = call.session.userId
        val name = folderName(state, uid, call.str("name"), null)
        val f = StoredFolder(newId(), uid, name).also { state.folders += it }
        folderJson(f, 0)
    }

    server.route("PATCH", "folders/{}") { call ->
        val uid = call.session.userId
        val f = state.folders.firstOrNull { it.id == call.params[0] && it.ownerId == uid } ?: throw Fail(404, "not_found", "This folder does not exist.")
        f.name = folderName(state, uid, call.str("name"), f.id)
        folderJson(f, state.videos.count { it.folderId == f.id })
    }

    server.route("DELETE", "folders/{}") { call ->
        val uid = call.session.userId
        val f = state.folders.firstOrNull { it.id == call.params[0] && it.ownerId == uid } ?: throw Fail(404, "not_found", "This folder does not exist.")
        if (state.videos.any { it.folderId == f.id }) throw Fail(409, "folder_not_empty", "This folder still holds videos. Move or delete them first.")
        state.folders.remove(f)
        null
    }
}

private fun folderName(state: StubState, uid: String, raw: String?, self: String?): String {
    val name = raw?.trim().orEmpty()
    if (name.isEmpty() || name.length > 60) throw Fail(422, "validation", "Use 1 to 60 characters for the name.", mapOf("name" to "Use 1 to 60 characters."))
    if (state.folders.any { it.ownerId == uid && it.id != self && it.name.equals(name, true) }) throw Fail(422, "validation", "A folder already has this name.", mapOf("name" to "A folder already has this name."))
    return name
}

/** A media source as MediaSource decodes it; the address is on the CDN host that MediaSafety accepts. */
fun mediaJson(url: String, mime: String, title: String) = buildJsonObject {
    put("url", url)
    put("mimeType", mime)
    put("expiresAt", now().plusSeconds(3600).toString())
    put("fileName", "$title.mp4")
}

private fun JsonArray?.orEmpty(): List<kotlinx.serialization.json.JsonElement> = this ?: emptyList()
