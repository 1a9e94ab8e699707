package com.evrimex.app.feature.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.network.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class VideoViewModel(private val repo: LibraryRepository, private val code: String) : ViewModel() {
    private val _ui = MutableStateFlow(VideoUi())
    val ui: StateFlow<VideoUi> = _ui.asStateFlow()
    /** Key of this video's download record: media owner key plus video code. */
    val downloadKey get() = repo.mediaOwnerKey + ":" + code
    private var poller: Job? = null

    init {
        load()
        loadStats("7d")
        viewModelScope.launch {
            // Load the folders once if they are not loaded yet.
            if (repo.folders.value == null) repo.loadFolders()
        }
    }

    fun load() = viewModelScope.launch {
        _ui.update { it.copy(loading = true, error = null) }
        when (val r = repo.video(code)) {
            is ApiResult.Ok -> {
                val v = r.value
                _ui.update { it.copy(video = v, loading = false) }
                // Still processing: keep watching its status.
                if (v.status != "ready" && v.status != "failed") poll()
            }
            is ApiResult.Err -> _ui.update { it.copy(loading = false, error = r.error) }
        }
    }

    /**
     * Single-video watcher: asks for the status of this code every 5s and updates
     * the video in place. Reloads the video once processing has finished.
     */
    private fun poll() {
        // load() calls poll() after every reload that is still processing, so this guard keeps a
        // single watcher running.
        if (poller?.isActive == true) return
        poller = viewModelScope.launch {
            while (isActive) {
                delay(POLL_MS)
                // A failed status request or an empty item list gives null, and the loop just
                // tries again on the next tick.
                val item = (repo.status(listOf(code)) as? ApiResult.Ok)?.value?.items?.firstOrNull()
                if (item != null) {
                    if (item.finished) { load(); break } // ready/failed: reload, stop polling
                    _ui.update { st ->
                        st.copy(video = st.video?.copy(
                            status = item.status,
                            progress = item.progress,
                            playable = item.playable,
                            thumbnail = item.thumbnail ?: st.video.thumbnail,
                        ))
                    }
                }
            }
        }
    }

    fun loadStats(range: String) {
        // The range is stored before the request so the check below can drop a late result for an
        // older range.
        _ui.update { it.copy(range = range) }
        viewModelScope.launch {
            val r = repo.stats(code, range)
            // Only accept the result if this range is still selected.
            if (r is ApiResult.Ok) _ui.update { st -> if (st.range == range) st.copy(stats = r.value) else st }
        }
    }

    /** quality "" → auto pick. "hls" → playback source; anything else → download source. */
    fun play(quality: String = _ui.value.quality.ifEmpty { pickQuality(_ui.value.video?.resolutions ?: emptyList()) ?: "hls" }) = action {
        val r = if (quality == "hls") repo.playback(code) else repo.download(code, quality)
        // Quality is stored only on success, so a failed switch keeps the current source and
        // quality.
        if (r is ApiResult.Ok) _ui.update { it.copy(playerSource = r.value, quality = quality) }
        r
    }

    /** Fetches a download source and hands it to onSource. */
    fun download(quality: String?, onSource: (MediaSource) -> Unit) = action {
        val r = repo.download(code, quality)
        if (r is ApiResult.Ok) onSource(r.value)
        r
    }

    /**
     * Resetting quality to "" makes the next play() pick a quality again.
     */
    fun closePlayer() = _ui.update { it.copy(playerSource = null, quality = "") }

    fun save(title: String, description: String, onDone: () -> Unit) = action {
        val r = repo.edit(code, title, description)
        // onDone runs only after a successful edit.
        if (r is ApiResult.Ok) { _ui.update { it.copy(video = r.value) }; onDone() }
        r
    }

    fun setInCatalog(listed: Boolean, notice: String) = action {
        val r = repo.setInCatalog(code, listed)
        if (r is ApiResult.Ok) _ui.update { it.copy(video = r.value, notice = notice) }
        r
    }

    fun move(folderId: String?, notice: String) = action {
        val r = repo.move(code, folderId)
        if (r is ApiResult.Ok) _ui.update { it.copy(video = r.value, notice = notice) }
        r
    }

    fun delete() = action {
        val r = repo.delete(code)
        if (r is ApiResult.Ok) _ui.update { it.copy(deleted = true) }
        r
    }

    fun noticeShown() = _ui.update { it.copy(notice = null) }
    fun errorShown() = _ui.update { it.copy(error = null) }

    /** Runs a mutation unless one is already busy, then shows its error, if any. */
    private fun action(block: suspend () -> ApiResult<*>) {
        // A second mutation started while one is busy is dropped, not queued, and its caller gets
        // no result.
        if (_ui.value.busy) return
        _ui.update { it.copy(error = null, busy = true) }
        viewModelScope.launch {
            val r = block()
            // Busy is cleared on both outcomes; a success also clears any earlier error.
            _ui.update { it.copy(busy = false, error = (r as? ApiResult.Err)?.error) }
        }
    }
}
