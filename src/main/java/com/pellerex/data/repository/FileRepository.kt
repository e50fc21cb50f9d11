/*
 * Reads and changes files and folders on the server through an API built from the account token
 * and vault session that are captured when the repository is created. Each call goes through
 * request, which checks that the session is still current and on the same server both before and
 * after the network call. On 401 or 403 it calls KekManager.clear(), and any non-200 result is
 * raised as AuthFailure. Public methods then unwrap data, turning a null list into an empty one.
 * Deleting a file also removes its playback cache entries.
 */
package com.pellerex.data.repository

import com.pellerex.data.api.ApiClient
import com.pellerex.data.api.AuthFailure
import com.pellerex.data.api.PellerexApi
import com.pellerex.data.model.ApiResponse
import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder
import com.pellerex.playback.PlaybackCache
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.util.concurrent.CancellationException
import retrofit2.HttpException

/**
 * 文件数据仓库
 */
class FileRepository(
    private val apiFactory: (accountToken: String, vaultToken: String) -> PellerexApi =
        { account, vault -> ApiClient.authenticatedApi(account, vault) },
) : FileDataSource {

    // Captured once at construction, so this repository stays bound to that session and token;
    // checkSession compares later state against these values.
    private val access: VaultSession.Access? = VaultSession.current()
    private val accountToken: String? = ApiClient.accessToken
    // Lazy, so the API is first built inside request after checkSession has passed, which
    // guarantees access is non-null here; a missing account token throws on first use.
    private val scopedApi: PellerexApi by lazy {
        val accountAccess = accountToken ?: throw IllegalStateException("请重新登录")
        apiFactory(accountAccess, access!!.token)
    }

    private fun checkSession() {
        // Fails if no session existed at construction, if the session was replaced, or if the base
        // URL changed since. Throwing CancellationException lets coroutine callers treat this as
        // cancellation.
        if (access == null || !VaultSession.isCurrent(access) || access.server != ApiClient.baseUrl) {
            throw CancellationException("空间已锁定或切换")
        }
    }

    /** Runs a request against the scoped API and enforces IO-boundary session checks. */
    private suspend fun <T> request(call: suspend (PellerexApi) -> ApiResponse<T>): ApiResponse<T> {
        checkSession()
        val response = try {
            call(scopedApi)
        } catch (error: HttpException) {
            if (error.code() == 401 || error.code() == 403) {
                KekManager.clear()
            }
            throw AuthFailure.from(error)
        }
        // Checked again after the network call, so a response that arrives after a lock or switch
        // is dropped instead of returned.
        checkSession()
        // Error codes inside the response body get the same handling as HTTP error statuses above.
        if (response.code != 200) {
            if (response.code == 401 || response.code == 403) {
                KekManager.clear()
            }
            throw AuthFailure(response.code, response.message)
        }
        return response
    }

    override suspend fun listFiles(folderId: Long?): List<FileMeta> {
        // The API expects -1 for the root folder.
        val response = request { it.listFiles(folderId ?: -1L) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
        return response.data ?: emptyList()
    }

    override suspend fun listAllFiles(): List<FileMeta> {
        // Sends null, unlike listFiles, which maps a null folder to -1.
        val response = request { it.listFiles(null) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
        return response.data ?: emptyList()
    }

    override suspend fun listFolders(parentId: Long?): List<Folder> {
        val response = request { it.listFolders(parentId) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
        return response.data ?: emptyList()
    }

    override suspend fun createFolder(name: String, parentId: Long?): Folder {
        val body = mapOf("name" to name, "parentId" to parentId)
        val response = request { it.createFolder(body) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
        // A missing object is an error here, whereas the list methods fall back to empty.
        return response.data ?: throw IllegalStateException("createFolder returned null data")
    }

    override suspend fun deleteFile(fileId: Long) {
        // The prefix is read before the delete, so the cache is cleared only after the server
        // confirms; a failed delete leaves the cache untouched.
        val filePrefix = PlaybackCache.currentFilePrefix(fileId)
        val response = request { it.deleteFile(fileId) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
        PlaybackCache.removeFile(filePrefix)
    }

    override suspend fun renameFile(fileId: Long, name: String) {
        val response = request { it.renameFile(fileId, mapOf("name" to name)) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
    }

    override suspend fun moveFile(fileId: Long, folderId: Long?) {
        val response = request { it.moveFile(fileId, mapOf("folderId" to folderId)) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
    }

    override suspend fun updateFileRotation(fileId: Long, rotationDegrees: Int) {
        val response = request {
            it.updateFileRotation(fileId, mapOf("rotationDegrees" to rotationDegrees))
        }
        if (response.code != 200) throw IllegalStateException(response.message)
    }

    override suspend fun renameFolder(folderId: Long, name: String) {
        val response = request { it.renameFolder(folderId, mapOf("name" to name)) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
    }

    override suspend fun moveFolder(folderId: Long, parentId: Long?) {
        val response = request { it.moveFolder(folderId, mapOf("parentId" to parentId)) }
        if (response.code != 200) {
            throw IllegalStateException(response.message)
        }
    }

    override suspend fun listAllFolders(): List<Folder> {
        val result = mutableListOf<Folder>()

        // Each level is added before its children are visited, and this costs one request per
        // folder, leaves included. Example: root holds A and B, and A holds A1; the result is A,
        // B, A1.
        suspend fun visit(parentId: Long?) {
            val children = listFolders(parentId)
            result += children
            children.forEach { visit(it.id) }
        }

        visit(null)
        return result
    }

    fun getStreamUrl(fileId: Long): String {
        // Assumes baseUrl ends with a slash; fileId 7 gives baseUrl + "api/files/7/stream". No
        // session check or token is applied here.
        return "${ApiClient.baseUrl}api/files/$fileId/stream"
    }
}
