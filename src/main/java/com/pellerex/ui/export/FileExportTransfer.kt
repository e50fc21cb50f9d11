/*
 * Streams one file from the server's stream endpoint into a caller's OutputStream, sending the
 * account token, vault token and a hex form of a private key copy as headers. copyTo may start
 * only once. It builds the call under a lock, executes it, rejects a non-200 status or any
 * encoding but identity, then copies in 64 KiB chunks while holding the total to exactly size and
 * reporting the running count. Between steps, check runs the caller's hook and fails once the
 * object is closed or expiresAt has passed. close may come from another thread; it cancels the
 * call and zeroes the key, and copyTo also calls it on both success and failure.
 */
package com.pellerex.ui.export

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class FileExportTransfer(
    private val server: String,
    private val fileId: Long,
    private val size: Long,
    private val accountToken: String,
    private val vaultToken: String,
    key: ByteArray,
    private val expiresAt: Long,
    client: OkHttpClient = CLIENT,
    private val checkAllowed: () -> Unit = {},
) : Closeable {
    // With redirects off, a 3xx reply is returned as is and then fails the 200 check. A zero call
    // timeout leaves the whole transfer unbounded, while the read timeout still limits each wait
    // for data.
    private val client = client.newBuilder()
        .followRedirects(false).followSslRedirects(false)
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(0, TimeUnit.MILLISECONDS).build()
    // The copy lets close zero the key without touching the caller's array.
    private val ownedKey = key.copyOf()
    // Guards started, call creation, writes to output and close's cleanup, so close cannot zero
    // the key while the header is built or run between a check and a write.
    private val gate = Any()

    @Volatile
    private var call: Call? = null

    @Volatile
    private var closed = false
    private var started = false

    fun copyTo(output: OutputStream, onProgress: (Long) -> Unit) {
        synchronized(gate) {
            // A second call throws even after the first has finished.
            if (started) throw IOException("Export already started")
            started = true
        }
        val buffer = ByteArray(65_536)
        try {
            check()
            require(size >= 0) { "Invalid export size" }
            val active = synchronized(gate) {
                check()
                val request = Request.Builder()
                    .url("${server.trimEnd('/')}/api/files/$fileId/stream")
                    .header("Authorization", "Bearer $accountToken")
                    .header("X-Vault-Token", vaultToken)
                    .header("X-KEK", ownedKey.joinToString("") { "%02x".format(it) })
                    .header("Accept-Encoding", "identity")
                    .build()
                client.newCall(request).also { call = it }
            }
            check()
            active.execute().use { response ->
                check()
                if (response.code != 200) throw IOException("Export request failed")
                // Only identity is accepted, because the byte count is checked against size.
                if (response.headers.values("Content-Encoding").any { !it.equals("identity", true) }) {
                    throw IOException("Unexpected export encoding")
                }
                val input = response.body?.byteStream() ?: throw IOException("Missing export body")
                var copied = 0L
                while (true) {
                    check()
                    val read = input.read(buffer)
                    check()
                    if (read == -1) break
                    if (read == 0) continue
                    // With size 100 and copied 90, a read of 20 exceeds the 10 left and throws
                    // before anything is written.
                    if (read.toLong() > size - copied) throw IOException("Export size changed")
                    synchronized(gate) {
                        check()
                        output.write(buffer, 0, read)
                    }
                    copied += read.toLong()
                    check()
                    onProgress(copied)
                }
                if (copied != size) throw IOException("Incomplete export")
                check()
                // An empty file never reaches the loop's progress call, so 0 is reported once
                // here.
                if (copied == 0L) onProgress(0L)
                check()
            }
            check()
        } catch (throwable: Throwable) {
            buffer.fill(0)
            close()
            throw throwable
        }
        buffer.fill(0)
        close()
    }

    // The first cancel runs outside the lock, so it can interrupt a blocking execute or read while
    // copyTo holds the gate during a write.
    override fun close() {
        closed = true
        call?.cancel()
        synchronized(gate) {
            call?.cancel()
            call = null
            ownedKey.fill(0)
        }
    }

    private fun check() {
        checkAllowed()
        if (closed) throw IOException("Export closed")
        if (System.currentTimeMillis() >= expiresAt) throw IOException("Export authorization expired")
    }

    companion object {
        /**
         * Each instance builds its own client from this one through newBuilder.
         */
        private val CLIENT = OkHttpClient()
    }
}
