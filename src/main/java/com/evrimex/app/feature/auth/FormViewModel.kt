package com.evrimex.app.feature.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.evrimex.app.core.network.ApiError
import com.evrimex.app.core.network.ApiResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Generic form VM for the small auth screens. Holds a field map, busy/done/error state,
 * and a helper that runs an `ApiResult` call. The screen's main request goes through `run(...)`;
 * other failures are reported via `fail`.
 */
abstract class FormViewModel : ViewModel() {

    protected val _ui = MutableStateFlow(FormUi())
    val ui: StateFlow<FormUi> = _ui.asStateFlow()

    fun set(field: String, value: String) = _ui.update {
        // Editing a field drops only that field's error; other field errors and the form-level
        // error stay.
        it.copy(values = it.values + (field to value), error = it.error?.withoutField(field))
    }

    protected fun run(
        block: suspend (FormUi) -> ApiResult<*>,
        onOk: (Any?) -> String? = { null },
    ) {
        // A submit while a request is in flight is ignored, so at most one request runs at a time.
        if (_ui.value.busy) return
        // Clears the previous error and done result so stale outcomes are not shown while busy.
        _ui.update { it.copy(busy = true, error = null, done = null) }
        viewModelScope.launch {
            // The block gets the state after busy was set, so it sees the field values as of
            // submit.
            when (val r = block(_ui.value)) {
                is ApiResult.Ok -> _ui.update { s -> s.copy(busy = false, done = onOk(r.value)) }
                is ApiResult.Err -> _ui.update { s -> s.copy(busy = false, error = r.error) }
            }
        }
    }

    fun fail(message: String) =
        _ui.update { it.copy(busy = false, error = ApiError(0, "client", message)) }

    private fun ApiError.withoutField(field: String): ApiError? {
        // Returns the same instance when the field has no error.
        if (!fields.containsKey(field)) return this
        val f = fields - field
        // When the last field error is removed, the whole error becomes null.
        return if (f.isEmpty()) null else copy(fields = f)
    }
}
