package com.evrimex.app.feature.home

// Default key/content type for list items: every item maps to null.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item maps to the same null.
     */
    override fun invoke(index: Any?): Any? = null
}
