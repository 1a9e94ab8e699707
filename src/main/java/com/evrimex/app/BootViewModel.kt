package com.evrimex.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evrimex.app.core.auth.Gate
import com.evrimex.app.core.auth.SessionManager
import com.evrimex.app.core.auth.SessionState
import com.evrimex.app.core.network.ApiResult
import com.evrimex.app.feature.auth.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the boot sequence, in order: the app config (version + maintenance), then session restore
 * while the session is still [SessionState.Restoring]. The gate (upgrade/maintenance) is published
 * to [SessionManager].
 */
class BootViewModel(
    private val repo: AccountRepository,
    private val session: SessionManager,
    private val versionCode: Int,
) : ViewModel() {

    private val _boot = MutableStateFlow<Boot>(Boot.Loading)
    val boot: StateFlow<Boot> = _boot.asStateFlow()

    init {
        start()
    }

    fun start() = viewModelScope.launch {
        // Resetting to Loading lets a retry after Failed show progress again. Each call launches
        // its own coroutine.
        _boot.value = Boot.Loading

        val config = when (val r = repo.config()) {
            is ApiResult.Ok -> r.value
            is ApiResult.Err -> {
                _boot.value = Boot.Failed(r.error)
                // Boot stops before any gate is published, so the gate keeps its previous value.
                return@launch
            }
        }

        // Publish the gate. Gate precedence: forceUpgrade beats maintenance — if the client is
        // too old to work at all, show the Update screen, not a maintenance message it can't escape.
        session.setGate(
            when {
                // Strict less-than: a build equal to minVersionCode passes. With min 42 and
                // versionCode 42, there is no upgrade gate.
                versionCode < config.minVersionCode -> Gate.UpgradeRequired
                config.maintenance -> Gate.Maintenance(config.maintenanceMessage.orEmpty())
                else -> Gate.Open
            },
        )

        // Restore the session while it is still restoring.
        if (session.state.value is SessionState.Restoring) {
            when (val me = repo.refreshMe()) {
                is ApiResult.Err -> {
                    // Boot only fails if the session is still Restoring after the error;
                    // otherwise boot goes on to Ready.
                    if (session.state.value is SessionState.Restoring) {
                        _boot.value = Boot.Failed(me.error)
                        return@launch
                    }
                }
                is ApiResult.Ok -> Unit
            }
        }

        // Reached when the session was restored, was not restoring, or was moved out of Restoring
        // by the error.
        _boot.value = Boot.Ready(config)
    }
}
