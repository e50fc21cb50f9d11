/*
 * Keeps one process-wide UploadViewModel for the vault owner currently unlocked, and gives it a
 * working or locked upload repository. access checks that the key manager is available, that the
 * login and vault session agree with the current server, and then hashes server, user and space
 * into an owner key. The same owner keeps its model and only gets a new repository. A different
 * owner gets a new model, but only while the old one is not running. The model's start callback
 * records a Run and starts UploadService in the foreground, and its lock callback,
 * lockUiCredentials and pauseForLogout swap in the locked source.
 */
package com.pellerex.ui.upload

import android.content.Context
import androidx.core.content.ContextCompat
import com.pellerex.data.api.ApiClient
import com.pellerex.data.local.AppDatabase
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.data.repository.UploadDataSource
import com.pellerex.data.repository.UploadRepository
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import com.pellerex.ui.export.FileExportRuntime
import com.pellerex.ui.files.VideoPreviewWork
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object UploadRuntime {
    // Stand-in source used while the vault credentials are locked; every upload attempt fails.
    private val locked = object : UploadDataSource {
        override suspend fun upload(file: File, folderId: Long?, displayName: String, mimeType: String, onProgress: (Int, Int) -> Unit): Unit = error("请解锁后继续上传")
    }
    /**
     * Set only by access. It always belongs to the owner stored in owner.
     */
    var active: UploadViewModel? = null
        private set
    private var owner: String? = null
    private var run: Run? = null
    /**
     * Returns null once another model is active, the owner has changed or the model has begun a
     * different runId, so a Run recorded by an earlier start is ignored.
     */
    internal fun currentRun(): Run? = run?.takeIf { it.model === active && owner == it.key.owner && it.key.runId == it.model.runId }
    @Throws(NoSuchAlgorithmException::class)
    fun access(context: Context, authorizeTask: Boolean = false): UploadViewModel {
        check(KekManager.isAvailable()) { "请先解锁秘界" }
        val app = context.applicationContext
        val account = AuthSessionStore.from(app).read() ?: error("请先登录")
        val vaultSession = VaultSession.requireCurrent()
        check(vaultSession.userId == account.userId && vaultSession.server == ApiClient.baseUrl) { "请重新解锁秘界" }
        val space = vaultSession.spaceId
        // The owner identity is a hash of server, account and space.
        val vaultOwner = MessageDigest.getInstance("SHA-256").digest("${ApiClient.baseUrl}|${account.userId}|$space".toByteArray()).joinToString("") { "%02x".format(it) }
        // The same owner always passes. Another owner may replace the model only when the active
        // one is not running.
        check(owner == vaultOwner || active?.isRunning != true) { "另一个账户的任务正在运行，请先结束任务" }
        val server = ApiClient.baseUrl
        val accountToken = ApiClient.accessToken ?: error("请重新登录")
        // Without authorizeTask the model gets the locked source. The upload-token factory and the
        // guard lambda recheck the server, and the guard also rechecks the vault session captured
        // here, so requests stop after a switch.
        val repository = if (authorizeTask) UploadRepository(AppDatabase.getInstance(app).localUploadTaskDao(), ApiClient.authenticatedApi(accountToken, vaultSession.token), KekManager.getHex(), account.userId, server, space, { uploadToken -> check(ApiClient.baseUrl == server) { "服务器已切换，任务已暂停" }; ApiClient.authenticatedApi(accountToken, null, uploadToken) }, { check(VaultSession.isCurrent(vaultSession) && ApiClient.baseUrl == server) { "请重新解锁原空间" } }, vaultSession.slot == 1, { file, fileId -> VideoPreviewWork.warm(file, fileId, account.userId, server, vaultSession) }) else locked
        if (owner == vaultOwner && active != null) active!!.updateRepository(repository)
        else {
            owner = vaultOwner
            // lateinit lets the start and lock callbacks below capture model before it is
            // assigned.
            lateinit var model: UploadViewModel
            // The checkpoint file is named by the owner hash, and slot 1 also passes the older
            // file keyed by server and user only.
            model = UploadViewModel(repository, Media3VideoCompressor(app), FileUploadCheckpointStore(File(app.noBackupFilesDir, "upload-tasks/$vaultOwner.json"), File(app.noBackupFilesDir, "upload-work"), if (vaultSession.slot == 1) legacyCheckpoint(app, account.userId) else null), {
                // Throws if this model was replaced or the owner changed, so an old model cannot
                // start the service.
                check(active === model && owner == vaultOwner) { "上传任务已切换" }
                val key = UploadRunKey(vaultOwner, checkNotNull(model.runId))
                run = Run(key, model)
                ContextCompat.startForegroundService(app, UploadService.startIntent(app, key))
            }, {
                // This is ignored for a replaced model, so it cannot lock the credentials of the
                // current one.
                if (active === model && owner == vaultOwner) model.updateRepository(locked)
            })
            active = model
            model.restore()
        }
        return active!!
    }
    fun lockUiCredentials() { active?.updateRepository(locked) }
    /**
     * Exports are cancelled and uploads paused before the credentials are locked.
     */
    fun pauseForLogout() {
        FileExportRuntime.cancelForExit()
        active?.pause()
        lockUiCredentials()
    }
    /**
     * True only for a slot 1 session with a logged-in user whose server-and-user checkpoint file
     * exists, on the same path legacyCheckpoint builds.
     */
    fun hasLegacyCheckpoint(context: Context): Boolean = VaultSession.current()?.takeIf { it.slot == 1 }?.let { AuthSessionStore.from(context.applicationContext).read()?.userId }?.let { File(context.noBackupFilesDir, "upload-tasks/${MessageDigest.getInstance("SHA-256").digest("${ApiClient.baseUrl}|$it".toByteArray()).joinToString("") { b -> "%02x".format(b) }}.json").isFile } == true
    private fun legacyCheckpoint(context: Context, user: Long): File {
        val digest = MessageDigest.getInstance("SHA-256").digest("${ApiClient.baseUrl}|$user".toByteArray())
        val key = digest.joinToString("") { "%02x".format(it) }
        return File(context.noBackupFilesDir, "upload-tasks/$key.json")
    }
    data class Run(val key: UploadRunKey, val model: UploadViewModel)
}
