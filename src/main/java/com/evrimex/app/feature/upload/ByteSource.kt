package com.evrimex.app.feature.upload

import java.io.IOException
import java.io.InputStream

/**
 * Source of an upload's bytes; [open] returns a stream starting at [offset].
 */
fun interface ByteSource {
    @Throws(IOException::class)
    fun open(offset: Long): InputStream
}
