/*
 * Turns an item-level content-type function into an index-based one through items[index].
 */
package com.evrimex.app.feature.home

internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
