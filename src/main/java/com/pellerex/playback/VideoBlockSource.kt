/*
 * A closeable source that opens a stream over a byte range.
 */
package com.pellerex.playback

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

internal interface VideoBlockSource : Closeable {
    @Throws(IOException::class)
    fun open(start: Long, length: Int): InputStream
}
