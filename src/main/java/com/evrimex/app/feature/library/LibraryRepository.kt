/*
 * Wraps the library endpoints of the API client in suspend methods. Each request goes through one
 * of four verb helpers, and each helper passes the owner session. Home and folder loads publish
 * their last successful result to StateFlows. First video pages are cached per filter. Edits,
 * moves, deletes and bulk actions call touch, which empties that cache and bumps a counter; moves,
 * deletes and bulk actions then also reload folders.
 */
package com.evrimex.app.feature.library

import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.BulkResult
import com.evrimex.app.core.network.Empty
import com.evrimex.app.core.network.Folder
import com.evrimex.app.core.network.Folders
import com.evrimex.app.core.network.Home
import com.evrimex.app.core.network.Preview
import com.evrimex.app.core.network.StatusList
import com.evrimex.app.core.network.Video
import com.evrimex.app.core.network.VideoPage
import com.evrimex.app.core.network.VideoStats
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Client for the library endpoints of the media API.
 *
 * Every request carries the owner session. Mutations clear the first-page cache and bump
 * [changed] so any screen showing a list reloads.
 */
class LibraryRepository(private val api: ApiClient) {

    /**
     * Read once when the repository is built, so a session change in the client later does not
     * reach requests made here.
     */
    private val owner: String = api.currentSessionId().orEmpty()

    val mediaOwnerKey: String get() = owner

    // Latest results the screens subscribe to.
    private val _folders = MutableStateFlow<Folders?>(null)
    val folders: StateFlow<Folders?> = _folders.asStateFlow()

    private val _home = MutableStateFlow<Home?>(null)
    val home: StateFlow<Home?> = _home.asStateFlow()

    /** First page per filter; cleared on any change. */
    private val firstPages = mutableMapOf<VideoFilter, VideoPage>()

    /**
     * Increments on every touch; a StateFlow skips equal values, so counting up makes every change
     * visible to collectors.
     */
    private val _changed = MutableStateFlow(0)
    val changed: StateFlow<Int> = _changed.asStateFlow()

    // MARK: HTTP helpers

    private suspend fun <T> get(path: String, out: KSerializer<T>): ApiResult<T> =
        api.call("GET", path, null, out, true, sessionId = owner)

    private suspend fun <T> post(path: String, body: JsonElement, out: KSerializer<T>): ApiResult<T> =
        api.call("POST", path, body, out, true, sessionId = owner)

    private suspend fun <T> patch(path: String, body: JsonElement, out: KSerializer<T>): ApiResult<T> =
        api.call("PATCH", path, body, out, true, sessionId = owner)

    private suspend fun <T> delete(path: String, out: KSerializer<T>): ApiResult<T> =
        api.call("DELETE", path, null, out, true, sessionId = owner)

    /**
     * The cache is cleared under the same lock that videos and cachedFirstPage use, because
     * concurrent coroutines can write to it.
     */
    private fun touch() {
        synchronized(firstPages) { firstPages.clear() }
        _changed.update { it + 1 }
    }

    /**
     * Lets callers force the same clear and counter bump that a successful mutation does.
     */
    fun invalidate() = touch()

    /** The cached first page for [filter], if any — lets a screen render instantly on re-entry. */
    fun cachedFirstPage(filter: VideoFilter): VideoPage? = synchronized(firstPages) { firstPages[filter] }

    // MARK: Home

    suspend fun loadHome(): ApiResult<Home> {
        // Only an Ok result replaces the flow value, so a failed load keeps the previous home on
        // screen.
        val result = get("home", Home.serializer())
        if (result is ApiResult.Ok) _home.value = result.value
        return result
    }

    // MARK: Videos

    suspend fun videos(filter: VideoFilter, cursor: String?, limit: Int = PAGE): ApiResult<VideoPage> {
        // Only a request with no cursor fills the cache. For example, videos(filter, null) stores
        // page one under filter, while videos(filter, "abc") caches nothing.
        val result = get("videos?${filter.toQuery(cursor, limit)}", VideoPage.serializer())
        if (result is ApiResult.Ok && cursor == null) synchronized(firstPages) { firstPages[filter] = result.value }
        return result
    }

    suspend fun video(code: String): ApiResult<Video> = get("videos/$code", Video.serializer())

    suspend fun edit(code: String, title: String?, description: String?): ApiResult<Video> {
        val body = buildJsonObject {
            // A null title or description goes out as an explicit JSON null instead of being left
            // out of the body.
            put("title", title)
            put("description", description)
        }
        // A successful edit clears caches and bumps the counter but does not reload folders.
        return patch("videos/$code", body, Video.serializer()).also { if (it is ApiResult.Ok) touch() }
    }

    /** Moves a video to the folder given by [folderId]. */
    suspend fun move(code: String, folderId: String?): ApiResult<Video> {
        // The body holds only folder_id, so other fields of the video are not sent.
        val body = JsonObject(mapOf("folder_id" to folderJson(folderId)))
        // Success runs refreshAfterChange, so folders are reloaded on top of the cache clear.
        return patch("videos/$code", body, Video.serializer()).also { if (it is ApiResult.Ok) refreshAfterChange() }
    }

    /** List / unlist without touching anything else. */
    suspend fun setInCatalog(code: String, listed: Boolean): ApiResult<Video> {
        val body = buildJsonObject { put("in_catalog", listed) }
        return patch("videos/$code", body, Video.serializer()).also { if (it is ApiResult.Ok) touch() }
    }

    suspend fun delete(code: String): ApiResult<Empty> =
        delete("videos/$code", Empty.serializer()).also { if (it is ApiResult.Ok) refreshAfterChange() }

    /** Applies [action] to all [codes] in one request; `folder_id` is sent only for `move`. */
    suspend fun bulk(action: String, codes: Collection<String>, folderId: String? = null): ApiResult<BulkResult> {
        val body = buildJsonObject {
            put("action", action)
            putJsonArray("codes") { codes.forEach { add(JsonPrimitive(it)) } }
            // Any other action sends no folder_id, even when folderId is given.
            if (action == "move") put("folder_id", folderJson(folderId))
        }
        return post("videos/bulk", body, BulkResult.serializer()).also { if (it is ApiResult.Ok) refreshAfterChange() }
    }

    suspend fun status(codes: Collection<String>): ApiResult<StatusList> {
        val body = buildJsonObject {
            putJsonArray("codes") { codes.forEach { add(JsonPrimitive(it)) } }
        }
        // Read-only, so the cache and counter are untouched.
        return post("videos/status", body, StatusList.serializer())
    }

    // MARK: Playback & delivery

    suspend fun playback(code: String): ApiResult<MediaSource> =
        get("videos/$code/playback", MediaSource.serializer())

    suspend fun download(code: String, quality: String? = null): ApiResult<MediaSource> {
        // With quality "720" the path is videos/{code}/download?quality=720; with null it has no
        // query.
        val q = if (quality == null) "" else "?quality=$quality"
        return get("videos/$code/download$q", MediaSource.serializer())
    }

    suspend fun preview(code: String): ApiResult<Preview> = get("videos/$code/preview", Preview.serializer())

    /**
     * The range is appended to the query as given.
     */
    suspend fun stats(code: String, range: String): ApiResult<VideoStats> =
        get("videos/$code/stats?range=$range", VideoStats.serializer())

    // MARK: Folders

    suspend fun loadFolders(): ApiResult<Folders> {
        val result = get("folders", Folders.serializer())
        // A failed load leaves the last folders in place.
        if (result is ApiResult.Ok) _folders.value = result.value
        return result
    }

    suspend fun createFolder(name: String): ApiResult<Folder> {
        val body = buildJsonObject { put("name", name) }
        // Create and rename reload folders only; the counter is not bumped and cached first pages
        // stay.
        return post("folders", body, Folder.serializer()).also { if (it is ApiResult.Ok) loadFolders() }
    }

    suspend fun renameFolder(id: String, name: String): ApiResult<Folder> {
        val body = buildJsonObject { put("name", name) }
        return patch("folders/$id", body, Folder.serializer()).also { if (it is ApiResult.Ok) loadFolders() }
    }

    /**
     * Deleting a folder clears caches and reloads folders, unlike create and rename.
     */
    suspend fun deleteFolder(id: String): ApiResult<Empty> =
        delete("folders/$id", Empty.serializer()).also { if (it is ApiResult.Ok) refreshAfterChange() }

    private suspend fun refreshAfterChange() {
        // The clear and counter bump happen before the folder reload, and the reload's result is
        // not returned to the caller.
        touch()
        loadFolders()
    }

    /**
     * Default limit for videos when none is passed.
     */
    companion object { const val PAGE = 20 }
}
