/*
 * Holds the library screen's state as a single observable value and keeps it in step with the
 * repository. Changing the filter, searching or a repository change signal runs a reload, which
 * shows any cached first page right away and then replaces it with the server's page. loadMore
 * appends later pages by cursor. Selection, bulk delete or move and the one-time notice are kept
 * in the same state, and every change goes through atomic updates.
 */
package com.evrimex.app.feature.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.network.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class LibraryViewModel(
    private val repo: LibraryRepository,
    initialFolder: String?,
) : ViewModel() {

    private val _ui = MutableStateFlow(LibraryUi(filter = VideoFilter(folder = initialFolder)))
    val ui: StateFlow<LibraryUi> = _ui.asStateFlow()

    init {
        reload()
        viewModelScope.launch {
            // The first emission is skipped, so only later change signals trigger a reload, and
            // that reload keeps the current items on screen while it fetches.
            repo.changed.drop(1).collect { reload(keepItems = true) }
        }
        viewModelScope.launch {
            // Folders are requested only when the repository has none loaded yet.
            if (repo.folders.value == null) repo.loadFolders()
        }
    }

    fun setFilter(f: VideoFilter) {
        // An unchanged filter does nothing; a new filter clears the selection before reloading.
        if (f == _ui.value.filter) return
        _ui.update { it.copy(filter = f, selected = emptySet()) }
        reload()
    }

    private var searchJob: Job? = null
    fun search(q: String) {
        _ui.update { it.copy(filter = it.filter.copy(query = q)) }
        searchJob?.cancel()
        // Debounce: the query shows in the state at once, but each call cancels the pending
        // reload, so only the call followed by 350 ms without another call reloads.
        searchJob = viewModelScope.launch { delay(350); reload() }
    }

    private var loadJob: Job? = null
    fun reload(keepItems: Boolean = false) {
        // Cancelling the previous load keeps an older filter's result from overwriting this one.
        loadJob?.cancel()
        val f = _ui.value.filter
        // Tampilkan cache instan saat ada, sambil revalidate dari server.
        val cached = repo.cachedFirstPage(f)
        // A cached page is shown while loading; with keepItems the old list stays; otherwise the
        // list is emptied.
        _ui.update {
            when {
                cached != null -> it.copy(
                    items = cached.items, total = cached.total, next = cached.nextCursor,
                    loading = true, error = null,
                )
                keepItems -> it.copy(loading = true, error = null)
                else -> it.copy(items = emptyList(), total = 0, next = null,
                    loading = true, error = null)
            }
        }
        loadJob = viewModelScope.launch {
            // Always fetches the first page (null cursor) for the filter captured above.
            when (val r = repo.videos(f, null)) {
                is ApiResult.Ok -> _ui.update { s ->
                    val codes = r.value.items.map { it.code }.toSet()
                    // Selection dipertahankan untuk item yang masih ada di hasil baru.
                    s.copy(
                        items = r.value.items, total = r.value.total,
                        next = r.value.nextCursor, loading = false,
                        selected = s.selected.intersect(codes),
                    )
                }
                is ApiResult.Err -> _ui.update { it.copy(loading = false, error = r.error) }
            }
        }
    }

    fun loadMore() {
        val cur = _ui.value
        val next = cur.next
        // Nothing to fetch without a cursor, or when the state says more cannot be loaded.
        if (next == null || !cur.canLoadMore) return
        _ui.update { it.copy(loadingMore = true) }
        viewModelScope.launch {
            when (val r = repo.videos(cur.filter, next)) {
                is ApiResult.Ok -> _ui.update { s ->
                    if (s.filter != cur.filter) {
                        // Filter berubah saat loading — next_cursor halaman ini bukan milik
                        // filter aktif; reload akan ambil ulang dari cursor null.
                        s.copy(loadingMore = false)
                    } else {
                        val existing = s.items.map { it.code }.toSet()
                        // Drops items already shown, e.g. existing {a,b} plus page {b,c} appends
                        // only c.
                        val fresh = r.value.items.filter { it.code !in existing }
                        s.copy(
                            items = s.items + fresh, total = r.value.total,
                            next = r.value.nextCursor, loadingMore = false,
                        )
                    }
                }
                is ApiResult.Err -> _ui.update { it.copy(loadingMore = false, error = r.error) }
            }
        }
    }

    fun toggle(code: String) = _ui.update {
        it.copy(selected = if (code in it.selected) it.selected - code else it.selected + code)
    }
    fun selectAll() = _ui.update { s -> s.copy(selected = s.items.map { it.code }.toSet()) }
    fun clearSelection() = _ui.update { it.copy(selected = emptySet()) }
    fun noticeShown() = _ui.update { it.copy(notice = null) }

    fun deleteSelected(done: (ok: Int, failed: Int) -> String) =
        bulk("delete", null, done)

    fun moveSelected(folderId: String?, done: (ok: Int, failed: Int) -> String) =
        bulk("move", folderId, done)

    private fun bulk(action: String, folderId: String?, done: (Int, Int) -> String) {
        val codes = _ui.value.selected
        // Empty selections and calls made while a bulk action is running are ignored.
        if (codes.isEmpty() || _ui.value.busy) return
        _ui.update { it.copy(busy = true) }
        viewModelScope.launch {
            when (val r = repo.bulk(action, codes, folderId)) {
                is ApiResult.Ok -> _ui.update {
                    it.copy(
                        busy = false, selected = emptySet(),
                        notice = done(r.value.done, r.value.failed + r.value.notFound),
                    )
                }
                is ApiResult.Err -> _ui.update { it.copy(busy = false, error = r.error) }
            }
        }
    }
}
