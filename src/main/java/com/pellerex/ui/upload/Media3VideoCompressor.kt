/*
 * Compresses a video file in two phases. First, metadata read on an IO thread yields the size and
 * bitrate target. Then a Transformer on the main thread re-encodes the video into output. A
 * main-looper Handler polls export progress every 500 ms and passes it to onProgress on the main
 * thread, until the listener reports completion or error and resumes the suspended caller. If the
 * caller is cancelled, the cancellation is routed back to the main thread to stop polling and
 * cancel the export.
 */
package com.pellerex.ui.upload

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Re-encodes a video to H.264 at the size and bitrate VideoCompressionPolicy gives for its
 * displayed dimensions, with media3 Transformer. Cancelling the coroutine cancels the export.
 */
class Media3VideoCompressor(context: Context) : VideoCompressor {
    /**
     * Kept as the application context so no Activity context is held for the length of the export.
     */
    private val app = context.applicationContext

    override suspend fun compress(input: File, output: File, onProgress: (Int?) -> Unit) {
        val target = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(input.absolutePath)
                // Missing or non-numeric metadata reads as 0 here rather than failing.
                fun read(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
                VideoCompressionPolicy.target(
                    read(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    read(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    read(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION),
                )
            } finally {
                // Release failures are swallowed so they cannot hide the computed target or an
                // earlier exception.
                runCatching { retriever.release() }
            }
        }
        // A Transformer and its listener callbacks belong to the thread that builds it, so
        // everything below runs on the main looper.
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                val handler = Handler(Looper.getMainLooper())
                val holder = ProgressHolder()
                // lateinit because both the listener and the Runnable itself refer to poll before
                // it is assigned; neither of them runs until after start.
                lateinit var poll: Runnable
                val transformer = Transformer.Builder(app)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setEncoderFactory(
                        DefaultEncoderFactory.Builder(app).setRequestedVideoEncoderSettings(
                            VideoEncoderSettings.Builder().setBitrate(target.bitrate).build()
                        ).build()
                    )
                    .addListener(object : Transformer.Listener {
                        override fun onCompleted(composition: Composition, result: ExportResult) {
                            handler.removeCallbacks(poll)
                            onProgress(100)
                            // Resumes only while the caller is still waiting, so a wait that was
                            // already cancelled is left alone.
                            if (continuation.isActive) continuation.resume(Unit)
                        }

                        override fun onError(composition: Composition, result: ExportResult, exception: ExportException) {
                            handler.removeCallbacks(poll)
                            if (continuation.isActive) continuation.resumeWithException(exception)
                        }
                    })
                    .build()
                poll = Runnable {
                    val state = transformer.getProgress(holder)
                    // When no estimate is available the callback gets null instead of a stale
                    // percentage; the runnable then reposts itself every 500 ms until it is
                    // removed.
                    onProgress(if (state == Transformer.PROGRESS_STATE_AVAILABLE) holder.progress else null)
                    handler.postDelayed(poll, 500)
                }
                // No audio processors; the single video effect scales the frame to fit within
                // target.width by target.height while keeping the aspect ratio.
                val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(input)))
                    .setEffects(Effects(emptyList(), listOf(Presentation.createForWidthAndHeight(
                        target.width, target.height, Presentation.LAYOUT_SCALE_TO_FIT))))
                    .build()
                continuation.invokeOnCancellation {
                    // Cancellation handlers may run on any thread, so removing the poll and
                    // calling Transformer.cancel are posted to the main looper.
                    handler.post { handler.removeCallbacks(poll); transformer.cancel() }
                }
                transformer.start(item, output.absolutePath)
                // The first poll is queued after start, so progress is only read from an export
                // that has started.
                handler.post(poll)
            }
        }
    }
}
