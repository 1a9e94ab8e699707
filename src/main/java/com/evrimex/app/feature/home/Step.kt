package com.evrimex.app.feature.home

/**
 * One item of the first-steps checklist; open is invoked with a HomeNav.
 */
internal data class Step(
    val title: Int,
    val done: Boolean,
    val open: (HomeNav) -> Unit,
) {
}
