package com.evrimex.app.feature.auth

import com.evrimex.app.core.network.ApiError

/**
 * Generic per-screen form state. A field named by the API error attaches to that field;
 * everything else becomes a form-level error.
 */
data class FormUi(
    val values: Map<String, String> = emptyMap(),
    val busy: Boolean = false,
    val error: ApiError? = null,
    val done: String? = null,
) {
    /**
     * A field that was never set reads as an empty string, not null.
     */
    operator fun get(field: String): String = values[field].orEmpty()

    /**
     * Null when there is no error or the error does not name this field.
     */
    fun fieldError(field: String): String? = error?.fields?.get(field)

    /** Form-level error covers only non-field failures (no field errors, or a network failure). */
    val formError: ApiError? get() = error?.takeIf { it.fields.isEmpty() || it.isNetwork }
}
