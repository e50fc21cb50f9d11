/*
 * Gives random-access reads of a remote video over HTTP range requests, caching up to four 256 KiB
 * blocks. readAt rounds the position down to a block boundary, takes the block from the cache or
 * downloads it with fetch, and copies only from that block, so one call never crosses a block and
 * callers must loop for more. fetch sends the configured headers plus a Range header, accepts only
 * a 206 with the exact expected Content-Range, and reads exactly the block length. close may run
 * on another thread: it sets closed, cancels the in-flight call and clears the cache, and every
 * read path checks closed and throws IOException.
 */
package com.pellerex.ui.files

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class VideoRangeReader(
    private val url: String,
    val size: Long,
    private val headers: Map<String, String>,
    private val client: OkHttpClient = CLIENT,
) : Closeable {
    /**
     * Access-ordered, so keys.first() is the least recently used block, which makes this a
     * four-entry LRU cache.
     */
    private val blocks = LinkedHashMap<Long, ByteArray>(4, 0.75f, true)

    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var closed = false

    @Synchronized
    @Throws(IOException::class)
    fun readAt(
        position: Long,
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        if (closed) throw IOException("Thumbnail request cancelled")
        // Written as offset > buffer.size - length so offset + length cannot overflow Int.
        if (position < 0 ||
            offset < 0 ||
            length < 0 ||
            offset > buffer.size - length
        ) {
            throw IOException("Invalid video read")
        }
        if (length == 0) return 0
        if (position >= size) return -1
        // Example: position 300000 gives blockStart 262144.
        val blockStart = position / BLOCK_SIZE * BLOCK_SIZE
        val block =
            synchronized(blocks) { blocks[blockStart] }
                ?: fetch(blockStart).also { downloaded ->
                    synchronized(blocks) {
                        // Rechecks closed after the download so a block is not inserted after
                        // close cleared the map.
                        if (closed) throw IOException("Thumbnail request cancelled")
                        if (blocks.size >= 4) blocks.remove(blocks.keys.first())
                        blocks[blockStart] = downloaded
                    }
                }
        if (closed) throw IOException("Thumbnail request cancelled")
        val blockOffset = (position - blockStart).toInt()
        // The last block can be short: with size 300000, the block at 262144 holds 37856 bytes.
        val count = minOf(length, block.size - blockOffset)
        block.copyInto(buffer, offset, blockOffset, blockOffset + count)
        return count
    }

    @Throws(IOException::class)
    private fun fetch(start: Long): ByteArray {
        // The inclusive end is clipped to size - 1.
        val lastPosition = minOf(size - 1, start + BLOCK_SIZE - 1)
        val request =
            Request
                .Builder()
                .url(url)
                .apply {
                    headers.forEach { (name, value) -> header(name, value) }
                    header("Range", "bytes=$start-$lastPosition")
                    // Asks for an unencoded body so the bytes match the requested offsets.
                    header("Accept-Encoding", "identity")
                }.build()
        val call = client.newCall(request)
        // activeCall is set before closed is checked: a close that ran earlier is caught here, and
        // a later one finds the call and cancels it.
        activeCall = call
        try {
            if (closed) {
                call.cancel()
                throw IOException("Thumbnail request cancelled")
            }
            call.execute().use { response ->
                if (response.code != 206 ||
                    response.header("Content-Range") != "bytes $start-$lastPosition/$size"
                ) {
                    throw IOException("Video range unavailable")
                }
                val input = response.body?.byteStream() ?: throw IOException("Empty video response")
                val expected = (lastPosition - start + 1).toInt()
                val output = ByteArray(expected)
                var read = 0
                while (read < output.size) {
                    if (closed) throw IOException("Thumbnail request cancelled")
                    val count = input.read(output, read, output.size - read)
                    // A stream that ends before the expected count is an error.
                    if (count < 0) throw IOException("Incomplete video range")
                    read += count
                }
                return output
            }
        } finally {
            activeCall = null
        }
    }

    override fun close() {
        closed = true
        activeCall?.cancel()
        synchronized(blocks) { blocks.clear() }
    }

    companion object {
        private const val BLOCK_SIZE = 256L * 1024

        /**
         * The shared client follows no redirects and caps each whole call, including the body, at
         * 15 seconds.
         */
        private val CLIENT: OkHttpClient =
            OkHttpClient
                .Builder()
                .followRedirects(false)
                .followSslRedirects(false)
                .callTimeout(15, TimeUnit.SECONDS)
                .build()
    }
}
