/*
 * Performs one authenticated GET for a vault file and returns a stream that rechecks the session
 * around every read. open builds the request from the model and a KEK snapshot, and records the
 * call and response in volatile fields so that close can cancel and release them from any thread.
 * checkAccess is the shared gate, and it fails once the source is closed or the session, base URL
 * or key generation has moved on.
 */
package com.pellerex.ui.files

import com.pellerex.data.api.ApiClient
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.io.Closeable
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 私密相册图片读取的通路层（面向有限、一次性的图片读取）：单次发起、
 * 始终带双令牌 + 本次读取当下的 `X-KEK`，绝不以查询参数传递；密钥缓冲用后即清。每次读取/跳转/读
 * 字节前后都核对空间、服务地址、世代仍为活动通路，不符即中止。不跟随重定向。
 * 资源释放可从任意线程调用用于取消。
 */
class VaultImageSource(
    private val model: VaultImage,
    client: OkHttpClient = defaultClient,
) : Closeable {

    /**
     * A supplied client is rebuilt with redirects disabled, so a caller cannot turn them back on.
     */
    private val client = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    @Volatile private var call: Call? = null
    @Volatile private var response: Response? = null
    @Volatile private var closed = false

    /** 读取并返回图片字节流；关闭时同时断开。 */
    fun open(): InputStream {
        checkAccess()
        val access = model.access ?: throw IOException("请先解锁秘界")
        val snapshot = KekManager.snapshot()
        try {
            // A key from a later unlock is never sent for a model built under an older generation.
            if (snapshot.generation != model.generation) {
                throw IOException("请先解锁秘界")
            }
            val request = Request.Builder()
                .url("${access.server}api/files/${model.fileId}/stream")
                .header("Authorization", "Bearer ${model.accountToken ?: throw IOException("请重新登录")}")
                .header("X-Vault-Token", access.token)
                .header("X-KEK", snapshot.key.joinToString("") { "%02x".format(it) })
                .build()
            val newCall = client.newCall(request)
            // Stored before execute, so a concurrent close can cancel the blocking call.
            call = newCall
            checkAccess()
            val resp = newCall.execute()
            response = resp
            // Rechecked after the reply arrives, since the session may have ended during the wait.
            checkAccess()
            if (resp.code != 200) throw IOException("图片读取失败（${resp.code}）")
            val source = resp.body?.byteStream() ?: throw IOException("图片内容为空")
            return object : FilterInputStream(source) {
                override fun read(): Int {
                    checkAccess()
                    return super.read().also { checkAccess() }
                }

                override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                    checkAccess()
                    return super.read(buffer, offset, length).also { checkAccess() }
                }

                override fun skip(count: Long): Long {
                    checkAccess()
                    return super.skip(count).also { checkAccess() }
                }
            }
        } catch (err: Exception) {
            // A failure releases the call and response before rethrowing. On success they stay
            // open until close.
            close()
            throw err
        } finally {
            // Runs on both success and failure, so the key array is zeroed once the header string
            // has been built.
            snapshot.key.fill(0)
        }
    }

    private fun checkAccess() {
        val access = model.access
        if (
            closed ||
            access == null ||
            !VaultSession.isCurrent(access) ||
            ApiClient.baseUrl != access.server ||
            !KekManager.isCurrent(model.generation)
        ) {
            throw IOException("请先解锁秘界")
        }
    }

    /** 关闭：中止外呼并释放响应体。可从任意线程调用。 */
    override fun close() {
        // Set first, so a read still in progress fails at its next check.
        closed = true
        call?.cancel()
        response?.close()
    }

    companion object {
        // 默认客户端：不跟随重定向，并限制连接、读取与整体超时。
        private val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(120, TimeUnit.SECONDS)
            .build()
    }
}
