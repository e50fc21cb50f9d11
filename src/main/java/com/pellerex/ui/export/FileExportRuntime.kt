/*
 * Runs at most one export of a vault file to a user-chosen content URI at a time. start checks the
 * session, builds the transfer and its control, marks the task active, publishes progress and
 * launches FileExportService with the run id. Progress is published through a StateFlow only while
 * the task is still active, and finish clears it. cancel and discard do their closing and deleting
 * on a background IO scope.
 */
package com.pellerex.ui.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.pellerex.data.api.ApiClient
import com.pellerex.data.model.FileMeta
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object FileExportRuntime {
    /**
     * SupervisorJob keeps one failed cleanup job from cancelling the others in this scope.
     */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mutableProgress = MutableStateFlow<ExportProgress?>(null)

    /**
     * Volatile so that writes from the service or cleanup threads are seen by callers of isBusy
     * and cancel.
     */
    @Volatile
    internal var active: FileExportTask? = null
        private set
    val progress: StateFlow<ExportProgress?> = mutableProgress.asStateFlow()
    val isBusy: Boolean get() = active != null

    fun start(context: Context, uri: Uri, file: FileMeta, access: VaultSession.Access) {
        // Only one export may run; a second start throws IllegalStateException before any work is
        // done.
        check(active == null) { "请等待当前保存完成或取消后重试" }
        check(
            VaultSession.isCurrent(access) &&
                access.server == ApiClient.baseUrl &&
                KekManager.isAvailable()
        ) { "空间已锁定，请重新解锁后保存" }
        require(uri.scheme == "content") { "请选择有效的保存位置" }
        val token = checkNotNull(ApiClient.accessToken) { "请重新登录" }
        val owner = ExportOwner(access.server, access.userId, access.spaceId)
        val id = UUID.randomUUID().toString()
        // The control is built first because the transfer's checkAllowed check refers to it, so
        // the close callback reads transfer lazily.
        lateinit var transfer: FileExportTransfer
        val control = ExportControl(id) { cleanupScope.launch { transfer.close() } }
        val kek = KekManager.get()
        try {
            transfer = FileExportTransfer(
                server = access.server, fileId = file.id, size = file.size,
                accountToken = token, vaultToken = access.token, key = kek,
                expiresAt = access.expiresAt,
                checkAllowed = {
                    control.checkAllowed()
                    check(ApiClient.baseUrl == access.server) { "服务器已切换，保存已取消" }
                }
            )
        } finally {
            // Wipes the key array in finally, so it is cleared even when the transfer constructor
            // throws.
            kek.fill(0)
        }
        val task = FileExportTask(id, owner, uri, file.size, control, transfer)
        // Set before update, because update ignores any task that is not active.
        active = task
        update(task, 0, "正在保存", true)
        try {
            val appContext = context.applicationContext
            val intent = Intent(context, FileExportService::class.java).putExtra("run_id", id)
            ContextCompat.startForegroundService(appContext, intent)
        } catch (error: Exception) {
            task.control.cancel(id)
            update(task, 0, "无法开始保存，请重试", false)
            active = null
            throw error
        }
    }

    fun cancel(id: String) {
        val task = active ?: return
        // Acts only when the control accepts this id; the last percent is kept so the bar does not
        // jump back.
        if (task.control.cancel(id)) {
            update(task, mutableProgress.value?.percent ?: 0, "正在取消", true)
            // Close the output off the calling thread so cancel returns immediately.
            cleanupScope.launch { runCatching { task.output?.close() } }
        }
    }

    fun cancelForExit() {
        active?.let { cancel(it.id) }
    }

    internal fun update(task: FileExportTask, percent: Int, message: String, running: Boolean) {
        // Stops a finished or replaced task from overwriting the progress of a newer one.
        if (active == task) {
            mutableProgress.value = ExportProgress(task.id, task.owner, percent, message, running)
        }
    }

    internal fun finish(task: FileExportTask, message: String, success: Boolean) {
        if (active != task) return
        // On success this reports 100; otherwise it keeps the last percent, or 0 if nothing was
        // published yet.
        update(task, if (success) 100 else mutableProgress.value?.percent ?: 0, message, false)
        active = null
    }

    // Deletes the partially written document; false when deletion fails.
    internal fun removeIncomplete(context: Context, uri: Uri): Boolean =
        runCatching {
            DocumentsContract.deleteDocument(context.contentResolver, uri)
        }.getOrDefault(false)

    fun discard(context: Context, uri: Uri) {
        val appContext = context.applicationContext
        // Deletion runs on IO, and the Toast is switched to Main because it must be shown on the
        // UI thread.
        cleanupScope.launch {
            if (!removeIncomplete(appContext, uri)) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(appContext, "未能删除未完成文件，请到所选位置手动删除", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
