/*
 * Checks two export rules without any UI. FileExportTransfer must fail when the declared size or
 * the response encoding disagrees with the stored file. ExportControl must let only the first of a
 * cancel or a completion take effect.
 */
package com.pellerex.ui.export

import com.pellerex.AppTest
import com.pellerex.data.api.ApiClient
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.io.ByteArrayOutputStream
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExportRulesTest : AppTest() {
    @Test
    fun transferRefusesAChangedSizeAndACompressedBody() {
        signUp(pin = "246802")
        val id = upload("f.bin", "application/octet-stream", ByteArray(1000) { it.toByte() })
        val access = VaultSession.current()!!
        // Each call builds a fresh transfer for the 1000-byte upload with the given declared size
        // and an optional HTTP client, and returns either the bytes or the failure.
        fun copy(size: Long, client: OkHttpClient = OkHttpClient()): Result<ByteArray> = runCatching {
            val out = ByteArrayOutputStream()
            FileExportTransfer(ApiClient.baseUrl, id, size, ApiClient.accessToken!!, access.token, KekManager.get(), access.expiresAt, client)
                .copyTo(out) {}
            out.toByteArray()
        }
        assertEquals(1000, copy(1000).getOrThrow().size)
        // Declaring 999 or 1001 bytes for 1000 stored bytes fails with a different message in each
        // case.
        assertEquals("Export size changed", copy(999).exceptionOrNull()?.message)
        assertEquals("Incomplete export", copy(1001).exceptionOrNull()?.message)
        // The interceptor only relabels the response as gzip; the body bytes are unchanged.
        val gzipLabelled = OkHttpClient.Builder().addNetworkInterceptor { chain ->
            chain.proceed(chain.request()).newBuilder().header("Content-Encoding", "gzip").build()
        }.build()
        assertEquals("Unexpected export encoding", copy(1000, gzipLabelled).exceptionOrNull()?.message)
    }

    @Test
    fun theFirstOfCancelAndCompleteWins() {
        var cancels = 0
        val cancelled = ExportControl("a") { cancels++ }
        assertFalse(cancelled.cancel("b"))
        assertTrue(cancelled.cancel("a"))
        // The right side of || runs only when the left is false, so passing requires that both a
        // repeated cancel and a late complete return false.
        assertFalse(cancelled.cancel("a") || cancelled.complete())
        assertTrue(runCatching { cancelled.checkAllowed() }.isFailure)
        val completed = ExportControl("c") { cancels++ }
        assertTrue(completed.complete())
        assertFalse(completed.cancel("c") || completed.isCancelled())
        // Only the one successful cancel ran the callback; the completion and the rejected cancels
        // did not.
        assertEquals(1, cancels)
    }
}
