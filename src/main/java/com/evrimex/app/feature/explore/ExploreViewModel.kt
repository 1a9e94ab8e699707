package com.evrimex.app.feature.explore

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evrimex.app.core.network.ApiClient
import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.ApiResult

import java.net.URLEncoder

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import com.evrimex.app.feature.library.MediaSource
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Paged grid backing both Explore Home (channel == null) and channel pages. Further pages
 * are only loaded when [more] is called.
 */
class ExploreViewModel(
    private val api: ApiClient,
    private val sessionId: String,
    /** null = Explore Home, otherwise a channel slug. */
    val channel: String?,
) : ViewModel() {

    private val _ui = MutableStateFlow(ExploreUi())
    val ui: StateFlow<ExploreUi> = _ui.asStateFlow()

    private var job: Job? = null

    init { reload() }

    fun setSort(sort: String) {
        if (sort == _ui.value.sort) return
        _ui.update { it.copy(sort = sort) }
        reload() // sort change wipes accumulated pages
    }

    fun search(q: String) {
        _ui.update { it.copy(query = q) }
        job?.cancel()
        job = viewModelScope.launch {
            delay(350) // debounce keystrokes
            load(reset = true)
        }
    }

    fun reload() {
        job?.cancel()
        job = viewModelScope.launch { load(reset = true) }
    }

    fun more() {
        val s = _ui.value
        // An error blocks further paging until reload or search clears it with a fresh first-page
        // load.
        if (s.loading || !s.hasNext || s.error != null) return
        // Stored in job so a later reload or search cancels an in-flight append.
        job = viewModelScope.launch { load(reset = false) }
    }

    private suspend fun load(reset: Boolean) {
        // Sort, query and page are read once here, before loading is set, so the request uses the
        // values current when this load began.
        val s = _ui.value
        val page = if (reset) 1 else s.page + 1
        _ui.update { it.copy(loading = true, error = null) }

        val query = buildList {
            add("sort=${s.sort}")
            add("page=$page")
            // The text query is sent only on Explore Home; channel pages never send it.
            if (channel == null && s.query.isNotBlank()) {
                add("q=${URLEncoder.encode(s.query.trim(), "UTF-8")}")
            }
        }.joinToString("&")

        val path = if (channel == null) "catalog?$query"
        else "channels/${URLEncoder.encode(channel, "UTF-8")}?$query"

        when (val r = api.call("GET", path, null, CatalogPage.serializer(), true, sessionId = sessionId)) {
            is ApiResult.Ok -> _ui.update { cur ->
                val merged = if (reset) r.value.items
                else (cur.items + r.value.items).distinctBy { it.code }
                // Appended pages drop items whose code is already listed, keeping the earlier
                // copy; channel totals keep their previous value when the response omits them.
                cur.copy(
                    items = merged,
                    page = r.value.page,
                    hasNext = r.value.hasNext,
                    loading = false,
                    channelVideos = r.value.videos ?: cur.channelVideos,
                    channelViews = r.value.channelViews ?: cur.channelViews,
                )
            }
            is ApiResult.Err -> _ui.update { it.copy(loading = false, error = r.error) }
        }
    }

    /** Download sources fetched for the catalogue's download button: the video's code, its source and the file's title. */
    val downloads = MutableSharedFlow<Triple<String, MediaSource, String>>(extraBufferCapacity = 4)

    /** Fetches a download source for a catalogue video and hands it to [downloads]. */
    fun download(code: String, title: String, channel: String?) =
        catalogDownload(api, sessionId, code, title, channel, downloads) { e -> _ui.update { it.copy(error = e) } }
}

/** Fetches the download source of catalogue video [code] and hands it to [downloads] with the file's title; [fail] gets the error. */
internal fun ViewModel.catalogDownload(
    api: ApiClient, sessionId: String, code: String, title: String, channel: String?,
    downloads: MutableSharedFlow<Triple<String, MediaSource, String>>, fail: (ApiError) -> Unit,
) {
    viewModelScope.launch {
        val path = "catalog/${URLEncoder.encode(code, "UTF-8")}/download"
        when (val r = api.call("GET", path, null, MediaSource.serializer(), true, sessionId = sessionId)) {
            is ApiResult.Ok -> downloads.emit(Triple(code, r.value, listOfNotNull(channel, title).joinToString(" - ")))
            is ApiResult.Err -> fail(r.error)
        }
    }
}
