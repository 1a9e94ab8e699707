/*
 * Holds the watch screen's state for one catalog code and drives loading, source selection,
 * downloads and playback tracking. Construction triggers load, which fetches the video and then
 * calls play with a chosen quality. play resolves that quality to a MediaSource, and download
 * fetches a source for the caller. Every state change goes through the single _ui flow that the
 * screen reads as ui.
 */
package com.evrimex.app.feature.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.Empty
import com.evrimex.app.feature.library.MediaSource
import com.evrimex.app.feature.library.pickQuality
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class WatchViewModel(
    private val api: ApiClient,
    private val sessionId: String,
    val code: String,
) : ViewModel() {

    private val _ui = MutableStateFlow(WatchUi())
    val ui: StateFlow<WatchUi> = _ui.asStateFlow()

    init { load() }

    fun load() {
        _ui.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            when (val r = api.call(
                method = "GET", path = "catalog/$code",
                body = null, out = WatchVideo.serializer(), auth = true, sessionId = sessionId,
            )) {
                is ApiResult.Ok -> {
                    val v = r.value
                    // When pickQuality returns null, "hls" is used, so play falls back to the
                    // stream embedded in the video.
                    val q = pickQuality(v.qualities) ?: "hls"
                    // source is cleared so an earlier video's source is not shown until play sets
                    // the new one.
                    _ui.update { it.copy(video = v, source = null, quality = q, loading = false) }
                    play(q)
                }
                is ApiResult.Err -> _ui.update { it.copy(error = r.error, loading = false) }
            }
        }
    }

    fun play(q: String) {
        // Does nothing until load has stored a video.
        val v = _ui.value.video ?: return
        _ui.update { it.copy(quality = q, busy = true, error = null) }
        viewModelScope.launch {
            // The embedded stream is the default; if the download request for another quality
            // returns Err, this source is kept and no error is set.
            var src = MediaSource(v.stream.url, v.stream.mimeType, v.stream.expiresAt)
            if (q != "hls") {
                (api.call(
                    method = "GET", path = "catalog/$code/download?quality=$q",
                    body = null, out = MediaSource.serializer(), auth = true, sessionId = sessionId,
                ) as? ApiResult.Ok)?.let { src = it.value }
            }
            _ui.update { it.copy(source = src, busy = false) }
        }
    }

    fun download(q: String?, onSource: (MediaSource) -> Unit) {
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            // A null quality omits the parameter; for example, q = "720p" gives
            // catalog/{code}/download?quality=720p.
            val path = "catalog/$code/download${if (q == null) "" else "?quality=$q"}"
            when (val r = api.call(
                method = "GET", path = path, body = null,
                out = MediaSource.serializer(), auth = true, sessionId = sessionId,
            )) {
                is ApiResult.Ok -> { _ui.update { it.copy(busy = false) }; onSource(r.value) }
                is ApiResult.Err -> _ui.update { it.copy(busy = false, error = r.error) }
            }
        }
    }

    /** Download sources fetched for a related video's download button, handed to the device as Explore's are. */
    val downloads = MutableSharedFlow<Triple<String, MediaSource, String>>(extraBufferCapacity = 4)

    /**
     * Passes the related video's code, title and channel to catalogDownload along with the
     * downloads flow, and stores any error it reports in the ui state.
     */
    fun download(related: CatalogVideo) =
        catalogDownload(api, sessionId, related.code, related.title, related.channel, downloads) { e -> _ui.update { it.copy(error = e) } }

    /** Reports a playback event and position to catalog/track; the result is ignored. */
    suspend fun heartbeat(token: String, event: String, positionSec: Double) {
        val body = buildJsonObject {
            put("t", token)
            put("e", event)
            // Negative positions are clamped, so -1.5 is sent as 0.0.
            put("p", positionSec.coerceAtLeast(0.0))
        }
        api.call(
            method = "POST", path = "catalog/track", body = body,
            out = Empty.serializer(),
            auth = true, sessionId = sessionId,
        )
    }
}
