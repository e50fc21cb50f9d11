/*
 * Downloads one stored file's bytes into a buffer of exactly the expected size and decodes them as
 * text. load() calls check() before the request, before each chunk and around decoding, so a
 * close() from another thread, or a change of key generation, server or vault session, aborts with
 * IOException. close() also cancels the call held in the volatile field.
 */
package com.pellerex.ui.viewer

import com.pellerex.data.api.ApiClient
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal class TextDownload(
    private val fileId: Long,
    private val size: Long,
    private val generation: Long,
    private val server: String,
    private val client: OkHttpClient = CLIENT,
    private val access: VaultSession.Access? = VaultSession.current(),
) : Closeable {
    @Volatile
    private var call: Call? = null

    @Volatile
    private var closed = false

    // Fails once the download is closed or the key generation, server or vault session has changed.
    private fun check() {
        if (closed || !KekManager.isCurrent(generation) || ApiClient.baseUrl != server ||
            access?.server != server || !VaultSession.isCurrent(access)
        ) throw IOException("请先解锁秘界")
    }

    fun load(encoding: String): String {
        // Negative sizes and sizes above TextDocument.MAX_BYTES are rejected with
        // IllegalArgumentException before any network work; an empty file returns "" without
        // sending a request.
        require(size in 0..TextDocument.MAX_BYTES.toLong()) { "暂支持 10 MiB 以内的 TXT 文档" }
        check()
        if (size == 0L) return ""
        val snapshot = KekManager.snapshot()
        val request = try {
            check()
            if (snapshot.generation != generation) throw IOException("请先解锁秘界")
            // The key snapshot goes out hex-encoded in a header, two lowercase digits per byte
            // (byte 0x0f becomes "0f"), and the finally wipes the snapshot even if building the
            // request throws.
            Request.Builder().url(server + "api/files/$fileId/stream")
                .header("Authorization", "Bearer ${ApiClient.accessToken ?: throw IOException("请先登录")}")
                .header("X-Vault-Token", checkNotNull(access).token)
                .header("X-KEK", snapshot.key.joinToString("") { "%02x".format(it) })
                .header("Accept-Encoding", "identity").build()
        } finally {
            snapshot.key.fill(0)
        }
        call = client.newCall(request)
        val bytes = ByteArray(size.toInt())
        try {
            check()
            call!!.execute().use { response ->
                if (response.code != 200) throw IOException("读取失败，请重新解锁或稍后重试")
                val input = response.body?.byteStream() ?: throw IOException("读取失败")
                var offset = 0
                while (offset < bytes.size) {
                    check()
                    // Reads at most 64 KiB per pass, so a 150000-byte file fills as 65536, 65536
                    // and 18928 when each read returns all it asked for; an early end of stream
                    // fails rather than leaving zeros in the buffer.
                    val count = input.read(bytes, offset, minOf(65536, bytes.size - offset))
                    if (count <= 0) throw IOException("文档下载不完整，请重试")
                    offset += count
                }
                // One more byte after the expected size means the stored file has grown, so the
                // result is rejected.
                if (input.read() != -1) throw IOException("文档大小已改变，请重新打开")
            }
            check()
            return TextDocument.decode(bytes, encoding).also { check() }
        } finally {
            // Wipe the downloaded plaintext whatever the outcome.
            bytes.fill(0)
            call?.cancel()
            call = null
        }
    }

    override fun close() {
        closed = true
        call?.cancel()
    }

    companion object {
        private val CLIENT: OkHttpClient = OkHttpClient.Builder().followRedirects(false).followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS).build()
    }
}
