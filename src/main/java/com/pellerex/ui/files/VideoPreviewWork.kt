/*
 * Extracts a video's duration and a small poster frame from a local file and stores them in a
 * preview cache session, with at most two extractions running at once. warm opens a session for
 * the file, server, current key generation, owner and access, and builds a check that lets
 * coroutine cancellation (via ensureActive) or the cache's checkAccess abort the work by throwing.
 * run waits for a permit while repeating that check, then runs the extraction. Inside, duration
 * and frame are read from the retriever, and persist compresses the frame to JPEG and writes one
 * entry. The bitmap, retriever, permit and session are each released in finally blocks or use, in
 * reverse order of acquisition.
 */
package com.pellerex.ui.files

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Build
import com.pellerex.playback.PlaybackCache
import com.pellerex.playback.PreviewEntry
import com.pellerex.playback.PreviewSession
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal object VideoPreviewWork {
    /**
     * The fair semaphore with two permits limits concurrent action bodies to two in this process
     * and grants waiting callers in arrival order.
     */
    private val permits = Semaphore(2, true)

    fun run(check: () -> Unit, action: () -> Unit) {
        while (true) {
            // A timed tryAcquire lets check run about every 100 ms while waiting; if check throws
            // here, no permit is held, so nothing needs releasing.
            if (permits.tryAcquire(100, TimeUnit.MILLISECONDS)) break
            check()
        }
        try {
            // Checks again after acquiring, since state may change during the wait; being inside
            // try, the permit is still released if it throws.
            check()
            action()
        } finally {
            permits.release()
        }
    }

    /**
     * Yields milliseconds only when the metadata is present, numeric and positive; a missing
     * value, "0", text, or an exception from the retriever all give null.
     */
    fun duration(retriever: MediaMetadataRetriever): Long? =
        runCatching {
            retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.takeIf { it > 0 }
        }.getOrNull()

    fun frame(retriever: MediaMetadataRetriever): Bitmap? {
        val edge = 320
        // getScaledFrameAtTime exists from API 27; time -1 lets the retriever pick a
        // representative frame, fitted within 320 by 320.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
            return retriever.getScaledFrameAtTime(
                -1,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                edge,
                edge,
            )
        val source =
            retriever.getFrameAtTime(
                -1,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: return null
        // Scales the longer edge to 320: a 1920x1080 frame gives 320/1920 ≈ 0.167 and a 320x180
        // result; coerceAtLeast(1) keeps the divisor non-zero.
        val scale = edge.toDouble() / source.width.coerceAtLeast(source.height).coerceAtLeast(1)
        // Frames already within 320 are returned unchanged, e.g. 200x150 gives scale 1.6.
        if (scale >= 1) return source
        return Bitmap.createScaledBitmap(
            source,
            (source.width * scale).toInt().coerceAtLeast(1),
            (source.height * scale).toInt().coerceAtLeast(1),
            true,
        ).also { scaled -> if (scaled !== source) source.recycle() }
    }

    fun persist(
        session: PreviewSession,
        duration: Long?,
        frame: Bitmap?,
    ) {
        val jpeg =
            frame?.let { bitmap ->
                ByteArrayOutputStream().use { output ->
                    if (bitmap.compress(Bitmap.CompressFormat.JPEG, 75, output)) {
                        output.toByteArray()
                    } else {
                        null
                    }
                }
            }
        try {
            // Skips the write when neither value is known, so no empty entry is stored.
            if (jpeg != null || duration != null) {
                session.cache.write(PreviewEntry(durationMs = duration, jpeg = jpeg))
            }
        } finally {
            // Zeroes this local JPEG array after the write attempt, whether or not the write
            // throws.
            jpeg?.fill(0)
        }
    }

    suspend fun warm(
        file: File,
        fileId: Long,
        ownerId: Long,
        server: String,
        access: VaultSession.Access = VaultSession.requireCurrent(),
    ) {
        // The caller's context is captured so the check lambda, called from blocking code, can
        // still detect cancellation.
        val activeContext = coroutineContext
        activeContext.ensureActive()
        // The generation is read once, before opening, so the session is keyed to the generation
        // current at the start.
        val generation = KekManager.currentGeneration()
        PlaybackCache
            .openPreview(fileId, file.length(), server, generation, ownerId, access)
            .use { session ->
                val check = {
                    activeContext.ensureActive()
                    session.cache.checkAccess()
                }
                run(
                    check,
                    {
                        val retriever = MediaMetadataRetriever()
                        var frame: Bitmap? = null
                        try {
                            retriever.setDataSource(file.absolutePath)
                            check()
                            val duration = duration(retriever)
                            frame = frame(retriever)
                            // Checks again before persist so a cancelled or revoked session does
                            // not write an entry.
                            check()
                            persist(
                                session,
                                duration,
                                frame,
                            )
                        } finally {
                            frame?.recycle()
                            // Release failures are swallowed so they do not replace an exception
                            // from the try block.
                            runCatching { retriever.release() }
                        }
                    },
                )
            }
    }
}
