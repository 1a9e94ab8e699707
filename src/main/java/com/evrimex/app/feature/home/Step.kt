package com.evrimex.app.feature.home

/**
 * Visible only in this file; open is invoked with a HomeNav.
 */
private data class Step(
    val title: Int,
    val done: Boolean,
    val open: (HomeNav) -> Unit,
) {
}
