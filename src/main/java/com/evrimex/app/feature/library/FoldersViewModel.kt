/*
 * Holds folder screen state over the repository's cached folder list, fetching once on creation.
 * Create, rename and delete share one guard: it sets busy, runs the repository call in
 * viewModelScope, then clears busy, stores any error and calls the success callback only on Ok.
 */
package com.evrimex.app.feature.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.network.ApiResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The library folder CRUD screen's state holder. */
class FoldersViewModel(
    private val repo: LibraryRepository,
) : ViewModel() {

    /** Cached folder list. */
    val folders = repo.folders
    /**
     * Loading starts true only when the repository has no cached list yet.
     */
    private val _ui = MutableStateFlow(FoldersUi(loading = repo.folders.value == null))
    val ui: StateFlow<FoldersUi> = _ui.asStateFlow()

    init {
        load()
    }

    /** Loads the folder list, then clears the loading flag and surfaces any error. */
    fun load(): Job = viewModelScope.launch {
        val r = repo.loadFolders()
        _ui.update { it.copy(loading = false, error = (r as? ApiResult.Err)?.error) }
    }

    fun create(name: String, onOk: () -> Unit) = run({ repo.createFolder(name) }, onOk)

    fun rename(id: String, name: String, onOk: () -> Unit) = run({ repo.renameFolder(id, name) }, onOk)

    fun delete(id: String) {
        run({ repo.deleteFolder(id) }, onOk = {})
    }

    fun errorShown() = _ui.update { it.copy(error = null) }

    private fun run(op: suspend () -> ApiResult<*>, onOk: () -> Unit) {
        // A request made while another mutation is in flight is dropped, and its onOk never fires.
        if (_ui.value.busy) return
        _ui.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            val r = op()
            _ui.update { it.copy(busy = false, error = (r as? ApiResult.Err)?.error) }
            if (r is ApiResult.Ok) onOk()
        }
    }
}
