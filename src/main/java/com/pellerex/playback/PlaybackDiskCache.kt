/*
 * Implements the block cache on a media3 SimpleCache with least-recently-used eviction, storing
 * each key as one file from offset 0. A counter serves as the generation: removeFile and clear
 * advance it, so put refuses blocks tagged with an older value. Every public method shares the
 * instance lock.
 */
package com.pellerex.playback

import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

/**
 * The default size limit is 1073741824 minus 4194304, which is 1069547520 bytes.
 */
class PlaybackDiskCache(
    private val directory: File,
    maxBytes: Long = LIMIT_BYTES - 4L * 1024L * 1024L,
    private val freeSpace: () -> Long = { directory.usableSpace },
    private val reserveBytes: Long = 128L * 1024L * 1024L,
) : CipherBlockCache {
    private val cache = SimpleCache(
        directory,
        LeastRecentlyUsedCacheEvictor(maxBytes),
        null,
        null,
        false,
        true,
    )

    private var epoch = 0L

    init {
        try {
            cache.checkInitialization()
        } catch (error: Exception) {
            // The cache is released before rethrowing, because a failed constructor leaves the
            // caller nothing to release.
            cache.release()
            throw error
        }
    }

    @Synchronized
    override fun generation(): Long = epoch

    @Synchronized
    override fun get(key: String): ByteArray? {
        // Null means a writer has locked the key, and an uncached hole span holds a lock that must
        // be released.
        val span = cache.startReadWriteNonBlocking(key, 0L, 1L) ?: return null
        if (!span.isCached) {
            cache.releaseHoleSpan(span)
            return null
        }
        val file = span.file ?: return null
        val length = file.length()
        // Files outside the valid encrypted block size range are dropped.
        return if (length !in 28L until 4194333L) {
            cache.removeResource(key)
            null
        } else {
            file.readBytes()
        }
    }

    @Synchronized
    override fun put(
        key: String,
        bytes: ByteArray,
        generation: Long,
    ) {
        // Example: with the 128 MiB reserve, a 4194304-byte payload needs at least 138412032 free
        // bytes.
        if (generation != epoch || freeSpace() < reserveBytes + bytes.size) {
            return
        }
        val span = cache.startReadWriteNonBlocking(key, 0L, bytes.size.toLong()) ?: return
        // An already cached key is left as it is.
        if (span.isCached) {
            return
        }
        var file: File? = null
        try {
            file = cache.startFile(key, 0L, bytes.size.toLong())
            file.outputStream().use { it.write(bytes) }
            cache.commitFile(file, bytes.size.toLong())
        } catch (error: Throwable) {
            file?.delete()
            throw error
        } finally {
            cache.releaseHoleSpan(span)
        }
    }

    @Synchronized
    override fun remove(key: String) {
        cache.removeResource(key)
    }

    @Synchronized
    fun removeFile(prefix: String) {
        // The counter is advanced before deleting, so readers still holding the old generation
        // cannot write removed blocks back.
        epoch++
        cache.keys.toList().filter { it.startsWith(prefix) }.forEach(cache::removeResource)
    }

    @Synchronized
    fun clear() {
        epoch++
        cache.keys.toList().forEach(cache::removeResource)
    }

    @Synchronized
    fun bytesUsed(): Long = directory.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    @Synchronized
    fun release() {
        cache.release()
    }

    companion object {
        const val LIMIT_BYTES = 1024L * 1024 * 1024
    }
}
