/*
 * Keeps an upload run alive as a foreground service, showing a progress notification with a cancel
 * action and holding a partial wake lock while work is processing. Each start command carries a
 * run key in its extras. The key is checked against UploadRuntime.currentRun(), bound through the
 * coordinator, and then coroutines observe the run's model state. Those coroutines update the
 * notification and wake lock, and end the session on terminal states. The fields binding, model,
 * observers and wakeLock are shared by the command path, the collectors and onDestroy. Every
 * command ends with coordinator.afterCommand, which may stop the service.
 */
package com.pellerex.ui.upload

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

import com.pellerex.MainActivity
import com.pellerex.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UploadService : Service() {
    /**
     * Main.immediate runs collectors on the main thread, the same thread as onStartCommand, so the
     * mutable fields below are only touched from one thread. SupervisorJob keeps one failed child
     * from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val coordinator = UploadServiceCoordinator()
    /**
     * Non-null while the service is serving a run; collectors compare it with the current run to
     * ignore stale emissions.
     */
    private var binding: UploadServiceCoordinator.Binding? = null
    private var model: UploadViewModel? = null
    private var observers: Job? = null
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        val channel =
            NotificationChannel(
                CHANNEL,
                "后台任务",
                NotificationManager.IMPORTANCE_LOW,
            )
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        manager.createNotificationChannel(channel)
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        // Not reference counted, so repeated acquire calls from the renewal loop only extend the
        // timeout, and a single release frees the lock.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pellerex:transfer").apply {
            setReferenceCounted(false)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Passes the start id to the coordinator first, so the later stop decisions can use it
        // with stopSelfResult.
        coordinator.command(startId)
        try {
            val run = UploadRuntime.currentRun()
            val key = requestKey(intent)
            // A cancel needs the coordinator's approval for this key and a data URI equal to the
            // key's cancelUri. Only a bound service cancels the model. An unbound one just stops
            // this start id, so a stray cancel cannot leave the service running.
            if (intent?.action == CANCEL) {
                if (coordinator.canCancel(key, run?.key)) {
                    if (intent.dataString == key?.cancelUri) {
                        binding?.let {
                            model?.cancel()
                            finish(it)
                        } ?: return START_NOT_STICKY
                    } else if (binding == null) { stopSelfResult(startId) }
                    return START_NOT_STICKY
                } else if (binding == null) { stopSelfResult(startId) }
                return START_NOT_STICKY
            }
            // A missing key or one for a run that is no longer current is ignored. The service
            // stops only when nothing is bound, so a live session is not cut off.
            if (run == null || key != run.key) {
                if (binding == null) stopSelfResult(startId)
                return START_NOT_STICKY
            }
            val currentBinding = coordinator.bind(run.key)
            val changed = binding != currentBinding
            // On a run switch, the old collectors and wake lock are dropped before the fields
            // point at the new run. Otherwise the old run's state would keep driving the
            // notification.
            if (changed) {
                observers?.cancel()
                if (wakeLock?.isHeld == true) wakeLock?.release()
                binding = currentBinding
                model = run.model
            }
            val active = run.model
            val first = notification(active.state.value, run.key)
            // The data-sync foreground type is only passed on API 29 and above, where the
            // three-argument overload exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            } else {
                startForeground(ID, first)
            }
            // Observers are relaunched when the run changed or when the previous job is no longer
            // active, for example after releaseForeground cancelled it.
            if (changed || observers?.isActive != true) {
                observers =
                    scope.launch(start = CoroutineStart.LAZY) {
                        launch {
                            active.state.collect { state ->
                                if (!isCurrent(currentBinding)) return@collect
                                if (processing(state) && wakeLock?.isHeld != true) {
                                    // The 30-minute timeout frees the lock even if no release ever
                                    // comes. The loop below re-acquires it every 5 minutes while
                                    // processing continues.
                                    wakeLock?.acquire(30 * 60 * 1000L)
                                }
                                if (!processing(state) && wakeLock?.isHeld == true) {
                                    wakeLock?.release()
                                }
                                getSystemService(NotificationManager::class.java)
                                    .notify(ID, notification(state, currentBinding.key))
                                // Idle, Complete, Paused and Failed end the session. Ready and
                                // CompressionFailed keep it, shown as awaiting confirmation.
                                val end =
                                    state is UploadState.Idle ||
                                        state is UploadState.Complete ||
                                        state is UploadState.Paused ||
                                        state is UploadState.Failed
                                if (end) finish(currentBinding)
                            }
                        }
                        // Periodically renews the wake lock while work is still in progress.
                        launch {
                            while (isActive) {
                                delay(5 * 60 * 1000L)
                                if (isCurrent(currentBinding) && processing(active.state.value)) {
                                    wakeLock?.acquire(30 * 60 * 1000L)
                                }
                            }
                        }
                        // Pauses a run that is still bound after six hours.
                        launch {
                            // 6 × 60 × 60 × 1000 = 21,600,000 ms.
                            delay(6 * 60 * 60 * 1000L)
                            if (isCurrent(currentBinding)) active.pause()
                        }
                    }.also(Job::start)
            }
            return START_NOT_STICKY
        } finally {
            // Runs on every return path. If there is no model, the state passed is Idle. A true
            // result tears down the foreground state.
            if (coordinator.afterCommand(
                    binding,
                    UploadRuntime.currentRun()?.key,
                    model?.state?.value ?: UploadState.Idle,
                    ::stopSelfResult,
                )
            ) {
                releaseForeground()
            }
        }
    }

    private fun processing(state: UploadState): Boolean =
        state is UploadState.Preparing ||
            state is UploadState.Compressing ||
            state is UploadState.Uploading

    private fun isCurrent(value: UploadServiceCoordinator.Binding): Boolean =
        coordinator.isCurrent(value, UploadRuntime.currentRun()?.key)

    /**
     * Teardown happens only when the coordinator's stop reports that cleanup is due.
     */
    private fun finish(value: UploadServiceCoordinator.Binding) {
        val cleanup = coordinator.stop(
            value,
            UploadRuntime.currentRun()?.key,
            ::stopSelfResult,
        )
        if (!cleanup) return
        releaseForeground()
    }

    private fun releaseForeground() {
        // Observers are cancelled first, so no later emission re-posts the notification after it
        // is removed.
        observers?.cancel()
        if (wakeLock?.isHeld == true) wakeLock?.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun notification(
        state: UploadState,
        key: UploadRunKey,
    ): Notification {
        val openIntent =
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        // Request code 1 and the per-run data URI keep this PendingIntent apart from the open
        // intent and from other runs' cancel intents, since extras do not count in intent
        // matching.
        val cancelIntent =
            PendingIntent.getService(
                this,
                1,
                startIntent(this, key).setAction(CANCEL).setData(Uri.parse(key.cancelUri)),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val text =
            when (state) {
                is UploadState.Uploading -> "正在上传 ${state.current}/${state.total}"
                is UploadState.Compressing -> "正在处理 ${state.percent?.let { "$it%" } ?: ""}".trim()
                is UploadState.Ready,
                is UploadState.CompressionFailed,
                -> "等待确认"
                else -> "正在准备"
            }
        // For example, 3 of 8 gives 300 / 8 = 37. The Long math keeps current × 100 from
        // overflowing, and coercing total to 1 avoids dividing by zero. A value of -1 means
        // indeterminate progress, shown as setProgress(100, 0, true).
        val value =
            if (state is UploadState.Uploading) {
                ((state.current.toLong() * 100) / state.total.coerceAtLeast(1)).toInt()
            } else if (state is UploadState.Compressing) {
                state.percent ?: -1
            } else {
                -1
            }
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_file_placeholder)
            .setContentTitle("后台任务")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(openIntent)
            .setProgress(100, value.coerceAtLeast(0), value < 0)
            .addAction(0, "取消", cancelIntent)
            .build()
    }

    override fun onDestroy() {
        // Cancelling the scope first stops the collectors. The run is paused when the coordinator
        // says so, so it does not keep working without a foreground service.
        scope.cancel()
        binding?.let { value ->
            if (coordinator.shouldPauseOnDestroy(value, UploadRuntime.currentRun()?.key)) {
                model?.pause()
            }
        }
        if (wakeLock?.isHeld == true) wakeLock?.release()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "background_transfer"
        private const val ID = 7101
        private const val CANCEL = "com.pellerex.CANCEL_UPLOAD"
        private const val OWNER = "upload_owner"
        private const val RUN = "upload_run"

        /**
         * owner and runId are carried as extras. requestKey rebuilds the key from them, and
         * onStartCommand treats a null result as not matching any current run.
         */
        internal fun startIntent(
            context: Context,
            key: UploadRunKey,
        ): Intent {
            return Intent(context, UploadService::class.java)
                .putExtra(OWNER, key.owner)
                .putExtra(RUN, key.runId)
        }

        private fun requestKey(intent: Intent?): UploadRunKey? {
            val owner = intent?.getStringExtra(OWNER) ?: return null
            val run = intent.getStringExtra(RUN) ?: return null
            return UploadRunKey(owner, run)
        }
    }
}
