package com.evrimex.app.feature.library

/**
 * Maps a position to its item's key; p1 must index into items.
 */
private class LibraryKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
