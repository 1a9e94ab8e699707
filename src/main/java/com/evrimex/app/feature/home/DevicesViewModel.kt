/*
 * Loads the account's device sessions from the repository into a StateFlow of screen state and
 * signs individual sessions out. Loading runs once at construction and again on each call; a
 * failed sign-out keeps the list and records the error.
 */
package com.evrimex.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.core.network.DeviceSession
import com.evrimex.app.feature.auth.AccountRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

public class DevicesViewModel(
    private val repo: AccountRepository,
) : ViewModel() {
    private val _ui = MutableStateFlow(DevicesUi())
    public val ui: StateFlow<DevicesUi> = _ui.asStateFlow()

    init {
        load()
    }

    public fun load(): Job =
        viewModelScope.launch {
            // Clears any stale error so that a retry shows only the loading state.
            _ui.update { it.copy(loading = true, error = null) }
            // Success replaces the whole state, dropping earlier items and errors.
            when (val r = repo.devices()) {
                is ApiResult.Ok -> _ui.value = DevicesUi(items = r.value.items, loading = false)
                is ApiResult.Err -> _ui.update { it.copy(loading = false, error = r.error) }
            }
        }

    public fun signOut(d: DeviceSession): Job =
        viewModelScope.launch {
            // Signing out the current device logs out the whole account.
            if (d.current) {
                repo.logout()
                return@launch
            }
            // On success the session is dropped locally by id instead of reloading the list.
            when (val r = repo.signOutDevice(d.id)) {
                is ApiResult.Ok -> _ui.update { it.copy(items = it.items.filterNot { s -> s.id == d.id }) }
                is ApiResult.Err -> _ui.update { it.copy(error = r.error) }
            }
        }
}
