/*
 * Fetches fixed byte ranges of a remote video over HTTP with OkHttp and returns each as a stream
 * bounded to the requested length. open sends a Range request, accepts only a 206 whose
 * Content-Range matches exactly, and wraps the body. close marks the source closed and cancels the
 * call held in active, so a blocked request or read ends early. The closed flag is checked before
 * and after the call is recorded, and every returned stream fails once the source is closed.
 */
package com.pellerex.playback

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

internal class VideoRangeSource(
    private val url: String,
    private val size: Long,
    private val headers: Map<String, String>,
    private val client: OkHttpClient = CLIENT,
) : VideoBlockSource {
    @Volatile private var active: Call? = null
    @Volatile private var closed = false

    @Throws(IOException::class)
    override fun open(start: Long, length: Int): InputStream {
        if (closed) throw IOException("Playback closed")
        // Range ends are inclusive, so start 100 with length 50 requests bytes 100-149.
        val end = start + length - 1
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
            header("Range", "bytes=$start-$end")
            header("Accept-Encoding", "identity")
        }.build()
        val call = client.newCall(request)
        active = call
        var opened: Response? = null
        try {
            // Checked again after recording the call, because close may have run between the first
            // check and setting active and would then have missed this call.
            if (closed) {
                call.cancel()
                throw IOException("Playback closed")
            }
            opened = call.execute()
            // Only an exact partial response for the requested range is accepted.
            if (opened.code != 206 || opened.header("Content-Range") != "bytes $start-$end/$size") {
                throw IOException("Video range unavailable (${opened.code})")
            }
            val stream = opened.body?.byteStream() ?: throw IOException("Empty video response")
            val response = opened
            return object : InputStream() {
                private var remaining = length
                private var streamClosed = false

                @Throws(IOException::class)
                override fun read(): Int {
                    val value = ByteArray(1)
                    return if (read(value, 0, 1) < 0) -1 else value[0].toInt() and 0xff
                }

                @Throws(IOException::class)
                override fun read(buffer: ByteArray, offset: Int, count: Int): Int {
                    if (closed || streamClosed) throw IOException("Playback closed")
                    if (count == 0) return 0
                    if (remaining == 0) return -1
                    val read = stream.read(buffer, offset, minOf(count, remaining))
                    // If the server stops before length bytes have arrived, this is treated as an
                    // error rather than a normal end of stream.
                    if (read < 0) throw IOException("Incomplete video range")
                    remaining -= read
                    return read
                }

                override fun close() {
                    streamClosed = true
                    response.close()
                    // Clears active only if no newer call has replaced it.
                    if (active === call) active = null
                }
            }
        } catch (error: Exception) {
            opened?.close()
            if (active === call) active = null
            throw error
        }
    }

    override fun close() {
        closed = true
        active?.cancel()
    }

    companion object {
        val CLIENT = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .build()
    }
}
