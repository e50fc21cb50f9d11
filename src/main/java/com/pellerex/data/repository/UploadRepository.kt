/*
 * Uploads a file in chunks with resumable progress, tracked by the file's absolute path in a local
 * task table. upload wraps uploadAttempt in a retry loop. Each attempt loads or creates the local
 * task and checks it against the current owner, space, server, file hash and metadata. It then
 * creates a server task if none is recorded and learns which chunks are already stored. Chunk and
 * completion calls go through a per-task client built from an upload token, and the local record
 * is rewritten after every chunk.
 */
package com.pellerex.data.repository

import com.pellerex.data.api.AuthFailure
import com.pellerex.data.api.InitUploadResponse
import com.pellerex.data.api.PellerexApi
import com.pellerex.data.local.LocalUploadTask
import com.pellerex.data.local.LocalUploadTaskDao
import com.pellerex.data.model.ApiResponse
import com.pellerex.util.FileUtils
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * checkUnlocked reports a locked state only by throwing. That is either propagated or, in
 * uploadAttempt, caught to choose the locked resume path. taskApi turns an upload token into the
 * client used for chunk and completion calls.
 */
class UploadRepository(
    private val dao: LocalUploadTaskDao,
    private val api: PellerexApi,
    private val kekHex: String,
    private val ownerId: Long,
    private val serverUrl: String,
    private val spaceId: Long,
    private val taskApi: (String) -> PellerexApi,
    private val checkUnlocked: () -> Unit,
    private val allowLegacyImport: Boolean = false,
    private val onVideoUploaded: suspend (File, Long) -> Unit = { _, _ -> },
) : UploadDataSource {

    override suspend fun upload(
        file: File,
        folderId: Long?,
        displayName: String,
        mimeType: String,
        onProgress: (Int, Int) -> Unit,
    ) = withContext(Dispatchers.IO) {
        require(ownerId > 0 && spaceId > 0 && serverUrl.isNotBlank() && kekHex.isNotBlank()) {
            "上传前请先恢复账户和解锁验证"
        }
        // grants outlives single attempts, so a token received by an earlier attempt still serves
        // a retry made while locked.
        var attempt = 0
        val grants: MutableMap<Long, PellerexApi> = mutableMapOf()
        // Retry I/O errors and server-side (5xx) failures with exponential backoff.
        while (true) {
            coroutineContext.ensureActive()
            try {
                uploadAttempt(file, folderId, displayName, mimeType, onProgress, grants)
                return@withContext
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                coroutineContext.ensureActive()
                // Only I/O errors and 5xx codes are retried. With attempt capped at 3 there are at
                // most four tries, with waits of 500, 1000 and 2000 ms between them (500 shl 0, 1,
                // 2). Other failures, such as the IllegalStateException checks in uploadAttempt,
                // are rethrown at once.
                val retriable = error is IOException ||
                    (error is HttpException && error.code() in 500..599) ||
                    (error is AuthFailure && error.code in 500..599)
                if (!retriable || attempt >= 3) {
                    throw error
                }
                delay(500L shl attempt)
                attempt++
            }
        }
    }

    private suspend fun uploadAttempt(
        file: File,
        folderId: Long?,
        displayName: String,
        mimeType: String,
        onProgress: (Int, Int) -> Unit,
        grants: MutableMap<Long, PellerexApi>,
    ) {
        val coroutineContext = currentCoroutineContext()
        coroutineContext.ensureActive()
        var task = dao.getByPath(file.absolutePath)
        // A record with spaceId 0 is adopted into the current space only when legacy import is
        // allowed, the space is unlocked, and owner and server match. Otherwise it fails the
        // mismatch check below, since 0 never equals the required positive spaceId.
        if (task != null && task.spaceId == 0L && allowLegacyImport) {
            checkUnlocked()
            if (task.ownerId != ownerId || task.serverUrl != serverUrl) {
                throw IllegalStateException("旧版上传任务身份无法验证，原记录已保留")
            }
            task = task.copy(spaceId = spaceId)
            dao.upsert(task)
        }
        if (task != null && (task.ownerId != ownerId || task.serverUrl != serverUrl || task.spaceId != spaceId)) {
            throw IllegalStateException("上传任务账户或服务器不匹配，请恢复原账户和服务器后重试")
        }
        // The hash is computed on every attempt, both to fill a new record and to detect that a
        // resumed file changed. The lambda gives FileUtils.md5 a cancellation check.
        val md5 = FileUtils.md5(file) { coroutineContext.ensureActive() }
        val totalChunks = FileUtils.calcChunkCount(file.length())
        if (task != null) {
            if (task.fileMd5 != md5 || task.fileSize != file.length()) {
                throw IllegalStateException("上传文件已改变，无法恢复原任务")
            }
            if (task.fileName != displayName ||
                task.mimeType != mimeType ||
                task.folderId != folderId ||
                task.totalChunks != totalChunks
            ) {
                throw IllegalStateException("上传元数据已改变，无法恢复原任务")
            }
        } else {
            task = LocalUploadTask(
                filePath = file.absolutePath,
                fileName = displayName,
                fileSize = file.length(),
                fileMd5 = md5,
                totalChunks = totalChunks,
                serverTaskId = null,
                ownerId = ownerId,
                spaceId = spaceId,
                serverUrl = serverUrl,
                mimeType = mimeType,
                folderId = folderId,
            )
        }
        // The local record is saved before initUpload, so it exists even if the server call fails.
        // The returned taskId is saved right after, and a non-blank uploadToken becomes this
        // task's client in grants.
        if (task.serverTaskId == null) {
            coroutineContext.ensureActive()
            // Store the task locally before creating it on the server.
            dao.upsert(task)
            checkUnlocked()
            val response = requireData(
                api.initUpload(
                    mapOf(
                        "fileName" to task.fileName,
                        "fileSize" to task.fileSize,
                        "mimeType" to task.mimeType,
                        "fileMd5" to task.fileMd5,
                        "folderId" to task.folderId
                    ),
                    kekHex,
                )
            )
            task = task.copy(serverTaskId = response.taskId, status = "uploading")
            dao.upsert(task)
            coroutineContext.ensureActive()
            response.uploadToken
                ?.takeIf { it.isNotBlank() }
                ?.let { grants[response.taskId] = taskApi(it) }
        }
        val serverTaskId = checkNotNull(task.serverTaskId)
        coroutineContext.ensureActive()
        // While locked, resume from the locally recorded chunks using an upload grant kept in memory.
        val unlocked = runCatching { checkUnlocked() }.isSuccess
        val status = if (unlocked) requireData(api.getUploadStatus(serverTaskId)) else {
            if (serverTaskId !in grants) {
                throw IllegalStateException("请解锁原空间后继续上传")
            }
            val uploaded = task.uploadedChunks.split(',').mapNotNull(String::toIntOrNull)
            InitUploadResponse(serverTaskId, totalChunks, uploaded, "UPLOADING")
        }
        coroutineContext.ensureActive()
        check(status.taskId == serverTaskId) { "上传状态返回了不匹配的任务" }
        when (status.status) {
            "DONE" -> {
                dao.upsert(task.copy(status = "done"))
                onProgress(totalChunks, totalChunks)
                return
            }
            "EXPIRED" -> throw UploadTaskExpiredException(serverTaskId)
            "UPLOADING", null -> Unit
            else -> throw IllegalStateException("无法恢复上传状态: ${status.status}")
        }
        // Rejects server data outside the file's range: with 4 chunks, a reported index of 4 or a
        // totalChunks of 5 fails here.
        check(status.totalChunks == totalChunks && status.uploadedChunks.all { it in 0 until totalChunks }) {
            "服务端上传分块信息不匹配"
        }
        // When unlocked, the server's current token replaces any grant held from initUpload.
        if (unlocked) {
            val token = status.uploadToken
            check(!token.isNullOrBlank()) { "上传授权已失效，请解锁原空间后继续上传" }
            grants[serverTaskId] = taskApi(token)
        }
        val grantedApi = grants[serverTaskId] ?: error("上传授权已失效")
        // Chunks the server already reports as uploaded are skipped.
        val uploaded = status.uploadedChunks.toMutableSet()
        // The server's list replaces the locally stored one before any chunk is sent.
        task = task.copy(uploadedChunks = uploaded.sorted().joinToString(","), status = "uploading")
        dao.upsert(task)
        onProgress(uploaded.size, totalChunks)
        for (index in 0 until totalChunks) {
            coroutineContext.ensureActive()
            if (index in uploaded) continue
            val bytes = FileUtils.readChunk(file, index)
            val body = bytes.toRequestBody("application/octet-stream".toMediaType())
            val part = MultipartBody.Part.createFormData("chunk", "chunk", body)
            requireSuccess(grantedApi.uploadChunk(serverTaskId, index, part, kekHex))
            coroutineContext.ensureActive()
            // Each chunk is recorded only after the server accepts it, so a locked resume skips
            // only chunks known to be stored.
            uploaded += index
            task = task!!.copy(uploadedChunks = uploaded.sorted().joinToString(","))
            dao.upsert(task)
            onProgress(uploaded.size, totalChunks)
        }
        coroutineContext.ensureActive()
        // The returned file id is what the video callback receives.
        val fileId = requireData(grantedApi.completeUpload(serverTaskId, kekHex))
        coroutineContext.ensureActive()
        dao.upsert(task!!.copy(status = "done"))
        if (mimeType.startsWith("video/")) {
            // A failing video callback does not fail the finished upload.
            try {
                onVideoUploaded(file, fileId)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
            }
        }
    }

    // Any code other than 200 becomes AuthFailure, which upload retries only for codes 500 to 599.
    private fun requireSuccess(response: ApiResponse<*>) {
        if (response.code != 200) throw AuthFailure(response.code, response.message)
    }

    private fun <T> requireData(response: ApiResponse<T>): T {
        requireSuccess(response)
        // A success with null data ends in IllegalStateException, which upload does not retry.
        return response.data ?: error("上传接口返回了空数据")
    }
}
