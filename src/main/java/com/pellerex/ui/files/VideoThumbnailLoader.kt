/*
 * Connects VideoThumbnail models to Glide. The loader keys each request by model.cacheKey and
 * returns a Fetcher that yields the preview JPEG as an InputStream. The fetcher opens a preview
 * session with PlaybackCache and uses the cached entry if there is one. Otherwise it feeds a
 * VideoRangeReader into MediaMetadataRetriever, stores the frame and duration through
 * VideoPreviewWork.persist, and reads the cache again. Every failure, including missing access,
 * cancellation or a missing image, reaches Glide through onLoadFailed.
 */
package com.pellerex.ui.files

import android.media.MediaDataSource
import android.media.MediaMetadataRetriever
import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import com.bumptech.glide.signature.ObjectKey
import com.pellerex.playback.PlaybackCache
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

/**
 * Glide path for a video's grid thumbnail: the encrypted preview from PlaybackCache when it is
 * cached, otherwise one frame and the duration read over HTTP ranges and persisted there. The
 * duration lands in VideoDurationCache.shared under the thumbnail's cacheKey.
 */
internal class VideoThumbnailLoader : ModelLoader<VideoThumbnail, InputStream> {
    /**
     * Requests whose models share a cacheKey share a Glide cache key.
     */
    override fun buildLoadData(model: VideoThumbnail, width: Int, height: Int, options: Options) =
        ModelLoader.LoadData(ObjectKey(model.cacheKey), Fetcher(model))

    /**
     * Every VideoThumbnail model is accepted.
     */
    override fun handles(model: VideoThumbnail) = true

    class Factory : ModelLoaderFactory<VideoThumbnail, InputStream> {
        override fun build(multiFactory: MultiModelLoaderFactory) = VideoThumbnailLoader()
        override fun teardown() = Unit
    }

    private class Fetcher(private val model: VideoThumbnail) : DataFetcher<InputStream> {
        /**
         * Set by cancel and read by the check inside loadData. Volatile makes the write visible if
         * the two run on different threads.
         */
        @Volatile private var cancelled = false

        override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
            try {
                // With no access, the load fails at once, before any preview session is opened.
                val access = model.access ?: throw IOException("请先解锁秘界")
                val entry = PlaybackCache.openPreview(model.fileId, model.size, model.server, model.generation, access = access)
                    .use { session ->
                        val check = { if (cancelled) throw IOException("cancelled"); session.cache.checkAccess() }
                        // A cache hit skips range reads entirely. The reader is opened only on a
                        // miss and is closed by use.
                        session.cache.read() ?: VideoRangeReader(session.url, model.size, session.headers).use { reader ->
                            VideoPreviewWork.run(check) {
                                val retriever = MediaMetadataRetriever()
                                try {
                                    retriever.setDataSource(object : MediaDataSource() {
                                        override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int) =
                                            reader.readAt(position, buffer, offset, size)
                                        // The size the retriever sees comes from the reader, which
                                        // was built from model.size.
                                        override fun getSize() = reader.size
                                        override fun close() = Unit
                                    })
                                    // Checked again after setDataSource, before the frame is
                                    // extracted.
                                    check()
                                    val frame = VideoPreviewWork.frame(retriever)
                                    try {
                                        VideoPreviewWork.persist(session, VideoPreviewWork.duration(retriever), frame)
                                    } finally {
                                        // The bitmap is recycled after persist, whether persist
                                        // succeeds or throws.
                                        frame?.recycle()
                                    }
                                } finally {
                                    // A failure in release is ignored, so it cannot replace the
                                    // result or an earlier exception.
                                    runCatching { retriever.release() }
                                }
                            }
                            // The entry is read back from the cache, so a persist that stored
                            // nothing gives null, and the load then fails below.
                            session.cache.read()
                        }
                    }
                // The duration is stored before the JPEG check, so it reaches the cache even when
                // there is no image to return.
                VideoDurationCache.shared.put(model.cacheKey, entry?.durationMs)
                callback.onDataReady(ByteArrayInputStream(entry?.jpeg ?: throw IOException("没有预览")))
            } catch (err: Exception) {
                callback.onLoadFailed(err)
            }
        }

        override fun cleanup() = Unit
        override fun cancel() { cancelled = true }
        override fun getDataClass(): Class<InputStream> = InputStream::class.java
        override fun getDataSource(): DataSource = DataSource.LOCAL
    }
}
