/*
 * Key function that maps any item it receives to null.
 */
package com.evrimex.app.feature.library

private object HeaderDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
