/*
 * A function that ignores its argument and always returns null.
 */
package com.evrimex.app.feature.explore

internal object ExploreNoKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
