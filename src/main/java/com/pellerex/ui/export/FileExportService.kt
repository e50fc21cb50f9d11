/*
 * Runs an Android foreground service that writes the export held in FileExportRuntime.active to a
 * content URI the user picked, and shows its progress in a notification. A start intent whose
 * run_id matches the active task puts the service in the foreground and launches save once for
 * that task. A CANCEL intent naming the same run passes the cancel to FileExportRuntime. save
 * copies the data on the IO dispatcher and reports percentages through FileExportRuntime.update,
 * while a watcher copies each progress state into the notification. A renewed partial wake lock
 * keeps the copy running, and finalizeExport cleans up and stops the service.
 */
package com.pellerex.ui.export

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.pellerex.MainActivity
import com.pellerex.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileExportService : Service() {
    /**
     * Main.immediate keeps task, latestStartId and the notification calls on the main thread.
     * SupervisorJob stops one failing child from cancelling the watcher or the renewal job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var task: FileExportTask? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The final stopSelfResult in save uses this id. If a newer start command arrived, an older id
     * would make stopSelfResult return false and the service would keep running.
     */
    private var latestStartId = 0

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "本地保存", NotificationManager.IMPORTANCE_LOW).apply {
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        // Because the lock is not reference-counted, each acquire from the renewal loop extends
        // one hold, and a single release frees it.
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "pellerex:export",
        ).apply { setReferenceCounted(false) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This is recorded before any branch, including cancels, so every later stop attempt uses
        // the newest start id.
        latestStartId = startId
        val active = FileExportRuntime.active
        if (intent?.action == CANCEL) {
            // The cancel is honoured only when the data URI and the run_id extra name the same
            // run.
            intent.getStringExtra("run_id")?.let { id ->
                if (intent.dataString == "pellerex-export://cancel/$id") FileExportRuntime.cancel(id)
            }
        } else if (active != null && active.id == intent?.getStringExtra("run_id")) {
            val startup = notification(active.id, 0, "正在保存", true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, startup, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(ID, startup)
            }
            // This stops a repeated start intent for the same task from launching a second save.
            if (task != active) {
                task = active
                scope.launch {
                    save(active)
                }
            }
        }
        // When no export is active, for example after an unmatched intent, the service tries to
        // stop. It keeps its last notification on screen by detaching it rather than removing it.
        if (FileExportRuntime.active == null && stopSelfResult(startId)) stopForeground(STOP_FOREGROUND_DETACH)
        return START_NOT_STICKY
    }

    private suspend fun save(current: FileExportTask) {
        var succeeded = false
        var message = "保存失败，请重试"
        // The 30-minute timeout is renewed every 5 minutes, so the lock lasts as long as save runs
        // and expires on its own if renewal stops.
        wakeLock?.acquire(30 * 60 * 1000L)
        // Keeps the wake lock alive while the export runs
        val wakeLockRenewal = scope.launch {
            while (isActive) {
                delay(5 * 60 * 1000L)
                wakeLock?.acquire(30 * 60 * 1000L)
            }
        }
        val watcher = scope.launch {
            FileExportRuntime.progress.collect { state ->
                if (state == null || state.id != current.id) return@collect
                getSystemService(NotificationManager::class.java).notify(
                    ID,
                    notification(current.id, state.percent, state.message, state.running),
                )
            }
        }
        try {
            withContext(Dispatchers.IO) {
                // control is checked before the stream is opened and again before the flush.
                current.control.checkAllowed()
                // Mode "wt" truncates any existing content at the URI before writing.
                val stream = contentResolver.openOutputStream(current.uri, "wt")
                    ?: throw IllegalStateException("无法写入所选位置")
                stream.use { output ->
                    current.output = output
                    var reported = -1
                    current.transfer.copyTo(output) { copied ->
                        val percent = if (current.size == 0L) 0 else ((copied.toDouble() / current.size) * 100).toInt().coerceIn(0, 99)
                        // An update is sent only when the whole-number percent changes, so there
                        // are at most about 100 updates per run.
                        if (percent != reported) {
                            reported = percent
                            FileExportRuntime.update(current, percent, "正在保存 $percent%", true)
                        }
                    }
                    current.control.checkAllowed()
                    output.flush()
                }
            }
            // Even when every byte was written, complete() returning false makes the run count as
            // cancelled.
            succeeded = current.control.complete()
            message = if (succeeded) "已保存到所选位置" else "保存已取消"
        } catch (error: Exception) {
            // Any exception counts as a cancel when control reports cancelled or the coroutine
            // itself was cancelled. Otherwise it counts as a failure.
            message = if (current.control.isCancelled() || error is CancellationException) {
                "保存已取消"
            } else {
                "保存失败，请检查网络、可用空间或重新解锁后重试"
            }
        } finally {
            finalizeExport(
                {
                    current.transfer.close()
                    current.output = null
                    // When the run did not succeed, the partial file is removed. If removal fails,
                    // the message tells the user to delete the file by hand.
                    if (!succeeded && !FileExportRuntime.removeIncomplete(applicationContext, current.uri)) {
                        message += "；未完成文件未能删除，请到所选位置手动删除"
                    }
                },
                {
                    watcher.cancel()
                    wakeLockRenewal.cancel()
                    // The lock is released only if it is still held, because the timed acquire may
                    // already have expired.
                    if (wakeLock?.isHeld == true) wakeLock?.release()
                    FileExportRuntime.finish(current, message, succeeded)
                    getSystemService(NotificationManager::class.java).notify(
                        ID,
                        notification(current.id, if (succeeded) 100 else 0, message, false),
                    )
                    if (stopSelfResult(latestStartId)) stopForeground(STOP_FOREGROUND_DETACH)
                },
            )
        }
    }

    private fun notification(
        id: String,
        percent: Int,
        message: String,
        running: Boolean,
    ): Notification {
        // Tapping the notification opens MainActivity.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Adding a data URI for each run makes the cancel PendingIntents of different runs
        // distinct.
        val cancel = Intent(this, FileExportService::class.java)
            .setAction(CANCEL)
            .setData(Uri.parse("pellerex-export://cancel/$id"))
            .putExtra("run_id", id)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_file_placeholder)
            .setContentTitle("本地保存")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(running)
            .setAutoCancel(!running)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .apply {
                // Only a running export gets a progress bar and a cancel action. A finished
                // notification can be swiped away and clears when tapped.
                if (running) {
                    setProgress(100, percent, false)
                    addAction(
                        0,
                        "取消",
                        PendingIntent.getService(
                            this@FileExportService,
                            0,
                            cancel,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
            }
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Destroying the service also cancels the run it launched, so the export does not continue
        // without its service.
        task?.let { FileExportRuntime.cancel(it.id) }
        scope.cancel()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "local_file_export"
        private const val CANCEL = "com.pellerex.CANCEL_EXPORT"
        /**
         * The foreground notification and every later update share this id, so each one replaces
         * the previous one.
         */
        private const val ID = 7102
    }
}
