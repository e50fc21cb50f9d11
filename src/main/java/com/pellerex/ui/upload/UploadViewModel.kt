/*
 * Drives one upload at a time through preparing, optional video compression and upload, and
 * publishes each stage as an UploadState on a StateFlow. A lazily started coroutine owns each run.
 * It saves a checkpoint once the source is prepared and again once the file to send is chosen, so
 * restore and resume can continue later. While waiting on the user, the run parks on a
 * CompletableDeferred that startUpload or uploadOriginal completes, with onTaskStopped called on
 * parking and onTaskStarted on release. Pause cancels the run and keeps the checkpoint, while
 * cancel sets discard so that cleanup also clears it.
 */
package com.pellerex.ui.upload

import com.pellerex.data.repository.UploadDataSource

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UploadViewModel(
    private var repo: UploadDataSource,
    private val compressor: VideoCompressor,
    private val checkpoints: UploadCheckpointStore = MemoryUploadCheckpointStore(),
    private val onTaskStarted: () -> Unit = {},
    private val onTaskStopped: () -> Unit = {},
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
) {
    private val _state = MutableStateFlow<UploadState>(UploadState.Idle)
    val state: StateFlow<UploadState> = _state.asStateFlow()
    private var job: Job? = null
    private var mode: CompletableDeferred<Boolean>? = null
    private var originalDecision: CompletableDeferred<Unit>? = null
    private var current: UploadCheckpoint? = null
    private var discard = false
    internal var runId: String? = null
        private set
    val isRunning: Boolean get() = job != null

    fun updateRepository(repository: UploadDataSource) {
        // The repository can be swapped while idle, or while the run is parked on a user choice
        // before the upload begins; otherwise the call is ignored.
        if (job == null || _state.value is UploadState.Ready || _state.value is UploadState.CompressionFailed) repo = repository
    }

    fun restore() {
        // Loading happens only when nothing is running or held, so a live task's checkpoint is
        // never replaced by the stored one.
        if (job != null || current != null) return
        try {
            current = checkpoints.load()
            if (current != null) _state.value = UploadState.Paused("有未完成的任务，可继续上传")
        } catch (e: Exception) {
            _state.value = UploadState.Failed(e.message ?: "任务读取失败")
        }
    }

    fun select(prepare: suspend () -> PreparedUpload, folderId: Long?) {
        // A held checkpoint blocks a new selection until it is resumed or cancelled.
        if (job != null || current != null) return
        launchTask(prepare, folderId, null)
    }

    fun resume() {
        if (job != null) return
        val checkpoint = current ?: return
        // If the temporary file is gone, the check throws into the normal error path; because
        // current is still set, the state becomes Paused rather than Failed.
        launchTask({
            val prepared = checkpoint.prepared()
            check(prepared.file.isFile) { "临时文件已丢失，请取消后重新选择" }
            prepared
        }, checkpoint.folderId, checkpoint)
    }

    private fun launchTask(prepare: suspend () -> PreparedUpload, folderId: Long?, saved: UploadCheckpoint?) {
        runId = UUID.randomUUID().toString()
        try { onTaskStarted() } catch (e: Exception) {
            // No coroutine exists yet, so job stays null and onTaskStopped is not called.
            _state.value = if (current != null) UploadState.Paused("后台任务启动失败，请重试") else UploadState.Failed("后台任务启动失败，请重试")
            return
        }
        discard = false
        _state.value = UploadState.Preparing
        var prepared: PreparedUpload? = null
        var originalBytes = 0L
        var finished = false
        // Starting lazily and calling start after assignment makes job non-null before the body
        // runs; with Main.immediate, an eager body could reach finally, clear job, and then be
        // overwritten by the assignment.
        job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val source = prepare()
                prepared = source
                // On resume, the size comes from the checkpoint rather than the file now on disk,
                // so the policy check and Complete use the first-recorded size.
                originalBytes = saved?.originalBytes ?: source.file.length()
                // The first checkpoint is saved with readyToUpload false, so a run stopped before
                // the choice asks again on resume.
                persist(saved ?: UploadCheckpoint.of(source, folderId, originalBytes, false))
                // The choice is skipped for non-videos and for a checkpoint already marked ready;
                // && binds before ||.
                val candidate = if (saved != null && saved.readyToUpload || !source.isVideo) source else {
                    mode = CompletableDeferred()
                    _state.value = UploadState.Ready(source.displayName, originalBytes)
                    onTaskStopped()
                    if (!mode!!.await()) {
                        source
                    } else {
                        val output = File(source.workspace, "compressed.mp4")
                        output.delete()
                        try {
                            _state.value = UploadState.Compressing(null)
                            // Progress is published only while active, so a late callback cannot
                            // overwrite Paused or Idle.
                            compressor.compress(source.file, output) { percent ->
                                if (isActive) _state.value = UploadState.Compressing(percent)
                            }
                            ensureActive()
                            // When the policy rejects the output, the compressed file is deleted
                            // and the source is sent.
                            if (!VideoCompressionPolicy.useCompressed(originalBytes, output.length())) {
                                output.delete()
                                source
                            } else {
                                PreparedUpload(output, source.compressedName, "video/mp4", source.workspace)
                            }
                        } catch (e: CancellationException) {
                            // Rethrown so that a pause or cancel during compression is not shown
                            // as a compression failure.
                            throw e
                        } catch (e: Exception) {
                            output.delete()
                            // The run parks again until uploadOriginal, then falls back to the
                            // source.
                            originalDecision = CompletableDeferred()
                            _state.value = UploadState.CompressionFailed(e.message ?: "设备无法处理此视频")
                            onTaskStopped()
                            originalDecision!!.await()
                            source
                        }
                    }
                }
                ensureActive()
                // With readyToUpload true, a resume after this point skips the choice and the
                // compression.
                persist(UploadCheckpoint.of(candidate, folderId, originalBytes, true))
                val uploadBytes = candidate.file.length()
                _state.value = UploadState.Uploading(0, 1, originalBytes, uploadBytes)
                repo.upload(candidate.file, folderId, candidate.displayName, candidate.mimeType) { uploaded, total ->
                    if (isActive) _state.value = UploadState.Uploading(uploaded, total, originalBytes, uploadBytes)
                }
                ensureActive()
                checkpoints.clear()
                current = null
                finished = true
                _state.value = UploadState.Complete(originalBytes, uploadBytes)
            } catch (e: CancellationException) {
                // A pause leaves current set and gives Paused; a cancel, or a stop before any
                // checkpoint exists, gives Idle.
                _state.value = if (!discard && current != null) UploadState.Paused("任务已暂停，可继续上传") else UploadState.Idle
                throw e
            } catch (e: Exception) {
                // A failure before the first checkpoint is Failed; after it, the state is Paused
                // so resume can retry.
                _state.value = if (current == null) UploadState.Failed(e.message ?: "读取失败") else UploadState.Paused(e.message ?: "上传暂时中断，可重试")
            } finally {
                // A task stopped while waiting on a choice has already reported onTaskStopped.
                val waiting = mode?.isCompleted == false || originalDecision?.isCompleted == false
                try {
                    if (discard) { checkpoints.clear(); current = null }
                    // A paused run keeps its workspace for resume; a finished or discarded run, or
                    // one with no checkpoint, deletes it.
                    if ((finished || discard || current == null) && prepared != null) prepared?.workspace?.deleteRecursively()
                } catch (_: Exception) {
                    // Since discard is reset only at the next launch, a second cancel retries the
                    // cleanup with job null.
                    _state.value = UploadState.Paused("无法清理任务记录，请重试取消")
                }
                mode = null
                originalDecision = null
                job = null
                // waiting was read before the deferreds were cleared above, so onTaskStopped is
                // not reported twice.
                if (!waiting) onTaskStopped()
            }
        }
        job?.start()
    }

    // The save runs first, so if it throws, current stays unchanged.
    private fun persist(checkpoint: UploadCheckpoint) { checkpoints.save(checkpoint); current = checkpoint }

    fun acknowledgeCompletion() { if (_state.value is UploadState.Complete) _state.value = UploadState.Idle }

    // Only the first answer counts, because later calls find the deferred already completed.
    fun startUpload(compress: Boolean) { if (mode?.isCompleted == false) { onTaskStarted(); mode?.complete(compress) } }

    fun uploadOriginal() { if (originalDecision?.isCompleted == false) { onTaskStarted(); originalDecision?.complete(Unit) } }

    // Pause keeps discard false, so the checkpoint and workspace survive.
    fun pause() { job?.cancel() }

    fun cancel() {
        discard = true
        // While a job runs, its finally block does the cleanup and Cancelling shows until then.
        if (job != null) { _state.value = UploadState.Cancelling; job?.cancel() }
        else try {
            // The workspace is looked up from the checkpoint before the checkpoint is cleared.
            val workspace = current?.prepared()?.workspace
            checkpoints.clear()
            current = null
            workspace?.deleteRecursively()
            _state.value = UploadState.Idle
        } catch (_: Exception) {
            _state.value = UploadState.Paused("无法清理任务记录，请重试取消")
        } finally {
            // Runs even when nothing was running, including when cleanup failed.
            onTaskStopped()
        }
    }
}
