/*
 * Checks upload rules below the UI. A repository upload runs against the app's server through a
 * client that can inject faults into chunk requests. Checkpoint storage must stay inside its
 * workspace. The video compression policy must pick the right targets. The `api` helper's
 * interceptor records each chunk index that gets through. For an index with queued faults, it
 * answers with the next status or throws instead of forwarding. The first test's steps share
 * `chunks` and `faults` and only hold when run in order.
 */
package com.pellerex.ui.upload

import com.pellerex.AppTest
import com.pellerex.data.api.ApiClient
import com.pellerex.data.api.PellerexApi
import com.pellerex.data.local.AppDatabase
import com.pellerex.data.repository.FileRepository
import com.pellerex.data.repository.UploadRepository
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RunWith(RobolectricTestRunner::class)
class UploadRulesTest : AppTest() {
    /** Chunk requests that reached the server, and per chunk index the next faults: a status, or 0 for an IOException. */
    private val chunks = mutableListOf<Int>()
    /**
     * An index with no entry, or with an emptied deque, passes straight through to the server.
     */
    private val faults = mutableMapOf<Int, ArrayDeque<Int>>()

    /**
     * Without an `uploadToken` the request carries the vault token. The per-task API that
     * `repository` hands to `UploadRepository` carries `X-Upload-Token` instead.
     */
    private fun api(uploadToken: String? = null): PellerexApi {
        val vault = VaultSession.current()!!.token
        val client = OkHttpClient.Builder().addInterceptor(Interceptor { chain ->
            val request = chain.request().newBuilder().header("Authorization", "Bearer ${ApiClient.accessToken}")
                .apply { if (uploadToken == null) header("X-Vault-Token", vault) else header("X-Upload-Token", uploadToken) }.build()
            if ("/chunk/" in request.url.encodedPath) {
                // The index is the last path segment, so a chunk URL must end in a number, or
                // `toInt` throws inside the interceptor.
                val index = request.url.pathSegments.last().toInt()
                // Locked because chunk requests may run on several threads at once.
                val fault = synchronized(faults) { faults[index]?.removeFirstOrNull() }
                if (fault == 0) throw IOException("dropped")
                // The faked reply never reaches the server, so that chunk is neither stored nor
                // recorded. Its body copies the `code`/`message` envelope the server uses.
                if (fault != null) return@Interceptor Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                    .code(fault).message("fault").body("""{"code":$fault,"message":"fault"}""".toResponseBody()).build()
                // Only forwarded chunks are recorded, so `chunks` lists what the server should now
                // hold.
                synchronized(chunks) { chunks += index }
            }
            chain.proceed(request)
        }).build()
        return Retrofit.Builder().baseUrl(ApiClient.baseUrl).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(PellerexApi::class.java)
    }

    /**
     * The owner id is passed separately so the test can build a repository for `owner + 1` against
     * the same signed-in vault.
     */
    private fun repository(owner: Long) = UploadRepository(
        AppDatabase.getInstance(app).localUploadTaskDao(), api(), KekManager.getHex(), owner, ApiClient.baseUrl,
        VaultSession.current()!!.spaceId, { token -> api(token) }, {},
    )

    @Test
    fun uploadRetriesOnlyIoAnd5xxResumesFromTheServersChunksAndChecksTheTaskOwner() {
        val owner = signUp(pin = "112233").userId
        val work = Files.createTempDirectory("work").toFile()
        // 200,000 bytes is expected to split into 20 chunks, indices 0 to 19.
        var file = File(work, "data.bin").apply { writeBytes(ByteArray(200_000).also(Random(5)::nextBytes)) }
        fun upload(owner: Long) = runCatching { runBlocking { repository(owner).upload(file, null, "data.bin", "application/octet-stream") { _, _ -> } } }

        // Chunk 0 fails first with 503 and then with a dropped connection. Both are retried, so
        // the upload succeeds and each index from 0 to 19 is recorded once.
        faults[0] = ArrayDeque(listOf(503, 0))
        assertTrue(upload(owner).isSuccess)
        assertEquals((0 until 20).toList(), chunks.sorted())
        assertEquals(200_000L, runBlocking { FileRepository().listAllFiles() }.single().size)

        file = File(work, "other.bin").apply { writeBytes(ByteArray(200_000).also(Random(6)::nextBytes)) }
        chunks.clear()
        // A 403 on chunk 3 is not retried. The upload fails, and only chunks 0, 1 and 2 reached
        // the server.
        faults[3] = ArrayDeque(listOf(403))
        val refused = upload(owner).exceptionOrNull()
        // The 403 may surface either as `AuthFailure` or as Retrofit's `HttpException`; both are
        // accepted.
        assertEquals(403, (refused as? com.pellerex.data.api.AuthFailure)?.code ?: (refused as HttpException).code())
        assertEquals(listOf(0, 1, 2), chunks.sorted())

        chunks.clear()
        // Another owner id must refuse to resume the stored task.
        assertTrue(upload(owner + 1).exceptionOrNull()!!.message!!.contains("账户或服务器不匹配"))
        // The 403 fault was used up by the failed attempt. The server already holds chunks 0 to 2,
        // so only indices 3 to 19 are sent.
        assertTrue(upload(owner).isSuccess)
        assertEquals((3 until 20).toList(), chunks.sorted())
    }

    @Test
    fun checkpointsStayInsideTheirWorkspaceAndLegacyRecordsMove() {
        val root = Files.createTempDirectory("upload-work").toFile()
        val workspace = File(root, "ws").apply { mkdirs() }
        val good = UploadCheckpoint(File(workspace, "source/a.txt").path, workspace.path, "a.txt", "text/plain", null, 1, false)
        val legacy = File(root.parentFile, "legacy-${root.name}.json")
        // A record is first written through a store whose own file is the legacy path.
        FileUploadCheckpointStore(legacy, root).save(good)
        // Given the legacy file as its third argument, this store must load the record from there
        // and then delete the legacy file.
        val store = FileUploadCheckpointStore(File(root.parentFile, "${root.name}.json"), root, legacy)
        assertEquals(good, store.load())
        assertTrue(!legacy.exists())
        // Saving is refused for a file outside the workspace (a sibling `ws2`) and for a workspace
        // outside root.
        assertTrue(runCatching { store.save(good.copy(filePath = File(root, "ws2/a.txt").path)) }.isFailure)
        assertTrue(runCatching { store.save(good.copy(workspacePath = root.parentFile.path)) }.isFailure)
        store.clear()
        assertEquals(null, store.load())
    }

    @Test
    fun compressionTargetsFitDisplayBoundsWithoutUpscaling() {
        // A 3840×2160 source rotated 90 degrees is expected to come out portrait at 1080×1920 and
        // 4,000,000 bits per second.
        assertEquals(VideoTarget(1080, 1920, 4_000_000), VideoCompressionPolicy.target(3840, 2160, 90))
        // 641×361 with rotation −360 lands just above 640×360 and is scaled to it at 500,000.
        assertEquals(VideoTarget(640, 360, 500_000), VideoCompressionPolicy.target(641, 361, -360))
        assertTrue(runCatching { VideoCompressionPolicy.target(1, 100, 0) }.isFailure)
        // The compressed result is used only when it is smaller than the original and not empty: 9
        // against 10 passes, while 10 and 0 do not.
        assertTrue(VideoCompressionPolicy.useCompressed(10, 9))
        assertTrue(!VideoCompressionPolicy.useCompressed(10, 10) && !VideoCompressionPolicy.useCompressed(10, 0))
    }
}
