/*
 * Pairs a preview cache with a URL and headers, and closing it closes the cache.
 */
package com.pellerex.playback

import java.io.Closeable

internal class PreviewSession(
    val cache: EncryptedPreviewCache,
    val url: String,
    val headers: Map<String, String>,
) : Closeable {
    override fun close() = cache.close()
}
