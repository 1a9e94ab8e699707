/*
 * Loads Home from the repository into a StateFlow and reloads whenever repo.changed emits after
 * its first value. A successful load replaces the whole state, hands home.me to onMe and restarts
 * transcode polling for the processing list. Polling either triggers a full reload when any item
 * finishes or merges fresh statuses into the current state.
 */
package com.evrimex.app.feature.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.Me
import com.evrimex.app.core.network.VideoStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HomeViewModel(private val repo: LibraryRepository, private val onMe: (Me?) -> Unit) : ViewModel() {
    /**
     * Seeds from the cached repo.home, so the spinner shows only when nothing is cached.
     */
    private val _ui = MutableStateFlow(HomeUi(home = repo.home.value, loading = repo.home.value == null))
    val ui: StateFlow<HomeUi> = _ui.asStateFlow()
    private var poller: Job? = null

    init {
        load()
        // Muat ulang bila repo.changed berubah (nilai awal dilewati).
        viewModelScope.launch { repo.changed.drop(1).collect { load() } }
    }

    fun load() = viewModelScope.launch {
        _ui.update { it.copy(loading = true, error = null) }
        when (val r = repo.loadHome()) {
            is ApiResult.Ok -> {
                val home = r.value
                _ui.value = HomeUi(home = home, loading = false, error = null)
                onMe(home.me)
                pollProcessing(home.processing)
            }
            is ApiResult.Err -> _ui.update { it.copy(loading = false, error = r.error) }
        }
    }

    // Polling khusus transcode: bila ada yang selesai → muat ulang Home, selain itu perbarui statusnya.
    private fun pollProcessing(processing: List<VideoStatus>) {
        // Each load restarts polling, so at most one poller runs.
        poller?.cancel()
        if (processing.isEmpty()) return
        poller = viewModelScope.launch {
            while (isActive) {
                delay(POLL_MS)
                // Codes come from the current state each round; a null home stops polling.
                val codes = _ui.value.home?.processing?.map { it.code } ?: break
                if (codes.isEmpty()) break
                val r = repo.status(codes)
                // A failed status call is simply retried after the next delay.
                if (r !is ApiResult.Ok) continue
                // load() starts a fresh load that replaces this poller, so this loop ends here.
                if (r.value.items.any { it.finished }) { load(); return@launch }
                val byCode = r.value.items.associateBy { it.code }
                // Items missing from the response keep their previous status.
                _ui.update { it.copy(home = it.home?.copy(processing = it.home.processing.map { s -> byCode[s.code] ?: s })) }
            }
        }
    }
}
