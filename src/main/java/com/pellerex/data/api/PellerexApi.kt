/*
 * Declares the server's HTTP endpoints as Retrofit suspend functions, grouped as auth, folders,
 * files, uploads, streaming, vault and RSS sources. Every call except streamFile decodes into an
 * ApiResponse wrapper. streamFile returns the raw Response so a caller can check status and
 * headers and read the body itself. The upload calls share a task id: initUpload returns an
 * InitUploadResponse, the chunk and complete calls take that task id in the path, and the status
 * call returns the same response type.
 */
package com.pellerex.data.api

import com.pellerex.data.model.ApiResponse
import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder
import com.pellerex.data.model.RssSource
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface PellerexApi {
    @POST("api/auth/register")
    suspend fun register(@Body body: Map<String, String>): ApiResponse<LoginResponse>

    @POST("api/auth/login")
    suspend fun login(@Body body: Map<String, String>): ApiResponse<LoginResponse>

    @POST("api/auth/refresh")
    suspend fun refresh(@Body body: Map<String, String>): ApiResponse<LoginResponse>

    /**
     * Retrofit leaves a null query value out of the URL, so calling with no argument sends no
     * parentId parameter.
     */
    @GET("api/folders")
    suspend fun listFolders(@Query("parentId") parentId: Long? = null): ApiResponse<List<Folder>>

    @POST("api/folders")
    suspend fun createFolder(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Folder>

    @PATCH("api/folders/{id}/rename")
    suspend fun renameFolder(@Path("id") folderId: Long, @Body body: Map<String, String>): ApiResponse<Void>

    @PATCH("api/folders/{id}/move")
    suspend fun moveFolder(@Path("id") folderId: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Void>

    /**
     * As with listFolders, a null folderId leaves the query parameter out entirely.
     */
    @GET("api/files")
    suspend fun listFiles(@Query("folderId") folderId: Long? = null): ApiResponse<List<FileMeta>>

    @PATCH("api/files/{id}/rename")
    suspend fun renameFile(@Path("id") fileId: Long, @Body body: Map<String, String>): ApiResponse<Void>

    @PATCH("api/files/{id}/move")
    suspend fun moveFile(@Path("id") fileId: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<Void>

    @DELETE("api/files/{id}")
    suspend fun deleteFile(@Path("id") fileId: Long): ApiResponse<Void>

    @PATCH("api/files/{id}/rotation")
    suspend fun updateFileRotation(@Path("id") fileId: Long, @Body body: Map<String, Int>): ApiResponse<Void>

    /**
     * The KEK travels as a hex string header on the init, chunk, complete and stream calls; the
     * status call sends none.
     */
    @POST("api/upload/init")
    suspend fun initUpload(@Body body: Map<String, @JvmSuppressWildcards Any?>, @Header("X-KEK") kekHex: String): ApiResponse<InitUploadResponse>

    @POST("api/upload/{taskId}/complete")
    suspend fun completeUpload(@Path("taskId") taskId: Long, @Header("X-KEK") kekHex: String): ApiResponse<Long>

    @GET("api/upload/{taskId}/status")
    suspend fun getUploadStatus(@Path("taskId") taskId: Long): ApiResponse<InitUploadResponse>

    @GET("api/files/{id}/stream")
    @Streaming
    suspend fun streamFile(
        @Path("id") fileId: Long,
        @Header("X-KEK") kekHex: String,
        @Header("Range") range: String? = null
    ): Response<ResponseBody>

    @GET("api/vault/status")
    suspend fun vaultStatus(): ApiResponse<VaultStatus>

    @POST("api/vault/initialize")
    suspend fun initializeVault(@Body body: Map<String, String>): ApiResponse<Void>

    @POST("api/vault/second")
    suspend fun createSecondVault(@Body body: Map<String, String>): ApiResponse<Void>

    @POST("api/vault/unlock")
    suspend fun unlockVault(@Body body: Map<String, String>): ApiResponse<VaultUnlock>

    @POST("api/vault/verify-password")
    suspend fun verifyVaultPassword(@Body body: Map<String, String>): ApiResponse<Void>

    @GET("api/rss-sources")
    suspend fun listRssSources(): ApiResponse<List<RssSource>>

    @POST("api/rss-sources")
    suspend fun createRssSource(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiResponse<RssSource>

    @DELETE("api/rss-sources/{id}")
    suspend fun deleteRssSource(@Path("id") sourceId: Long): ApiResponse<Void>

    @PATCH("api/rss-sources/{id}/default")
    suspend fun setDefaultRssSource(@Path("id") sourceId: Long): ApiResponse<Void>

    /**
     * Each chunk is sent as one multipart part, and its position is given by index in the path.
     */
    @Multipart
    @POST("api/upload/{taskId}/chunk/{index}")
    suspend fun uploadChunk(
        @Path("taskId") taskId: Long,
        @Path("index") index: Int,
        @Part chunk: MultipartBody.Part,
        @Header("X-KEK") kekHex: String
    ): ApiResponse<Void>
}
