/*
 * Serves random-access reads of a video in fixed blocks and holds one decrypted block in memory at
 * a time. A block comes from the encrypted cache when a valid copy exists; otherwise it is
 * streamed from the source and cached once it is complete. The block records the cache generation,
 * so a change of generation forces a reload. Access is rechecked between steps, and any failure
 * wipes the current block.
 */
package com.pellerex.playback

import java.io.Closeable
import java.io.IOException
import java.io.InputStream

internal class CachedVideoReader(
    private val identity: VideoCacheIdentity,
    key: ByteArray,
    private val cache: CipherBlockCache,
    private val source: VideoBlockSource,
    private val checkSession: () -> Unit,
    private val blockSize: Int = BLOCK_SIZE,
) : Closeable {
    private val key = key.copyOf()

    @Volatile
    private var closed = false

    /**
     * currentStart, currentGeneration, current, filled and input together describe the one loaded
     * block, and discardBlock resets all of them at once.
     */
    private var currentStart = -1L

    private var currentGeneration = -1L

    private var current: ByteArray? = null

    private var filled = 0

    private var input: InputStream? = null

    @Throws(IOException::class)
    private fun checkAccess() {
        if (closed) {
            throw IOException("Playback closed")
        }
        checkSession()
    }

    @Synchronized
    @Throws(IOException::class)
    fun readAt(
        position: Long,
        output: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        // Any exception, including a failed access check, discards the partly filled block so the
        // next call starts over.
        return try {
            readAvailable(position, output, offset, length)
        } catch (error: Exception) {
            discardBlock()
            throw error
        }
    }

    @Throws(IOException::class)
    private fun readAvailable(
        position: Long,
        output: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        checkAccess()
        if (position < 0L || offset < 0 || length < 0 || offset > output.size - length) {
            throw IOException("Invalid playback range")
        }
        if (length == 0) {
            return 0
        }
        if (position >= identity.size) {
            return -1
        }
        val generation = cache.generation()
        // Example with 4 MiB blocks: position 5000000 gives blockStart 4194304 and blockOffset
        // 805696.
        val blockStart = position / blockSize * blockSize
        if (currentStart != blockStart || currentGeneration != generation || current == null) {
            discardBlock()
            val cacheKey = identity.blockKey(blockStart / blockSize)
            // The last block may be short: for a 10485760-byte video, blockStart 8388608 expects
            // 2097152 bytes.
            val expected = minOf(blockSize.toLong(), identity.size - blockStart).toInt()
            val stored =
                runCatching {
                    cache.get(cacheKey)?.let { encrypted ->
                        val decrypted = VideoCacheCrypto.decrypt(key, cacheKey, encrypted)
                        if (decrypted.size != expected) {
                            decrypted.fill(0)
                            throw IOException("Invalid block size")
                        }
                        decrypted
                    }
                }.getOrElse {
                    runCatching { cache.remove(cacheKey) }
                    null
                }
            current = stored ?: ByteArray(expected)
            filled = stored?.size ?: 0
            currentStart = blockStart
            currentGeneration = generation
            checkAccess()
            if (stored == null) {
                input = source.open(blockStart, expected)
            }
        }
        checkAccess()
        val block = current ?: throw IOException("Missing video block")
        val blockOffset = (position - blockStart).toInt()
        // Reads only until the requested offset is covered, and count stops at the end of this
        // request or the end of the block. From filled 0, offset 0 and length 1000 it asks for
        // 1000 bytes, and a shorter read loops again.
        while (filled <= blockOffset) {
            val count = minOf(block.size - filled, blockOffset - filled + minOf(length, block.size - blockOffset))
            val read = input?.read(block, filled, count) ?: -1
            if (read <= 0) {
                throw IOException("Incomplete video range")
            }
            filled += read
            checkAccess()
            // A complete block is cached under the generation it was loaded with, and cache errors
            // are ignored.
            if (filled == block.size) {
                input?.close()
                input = null
                val cacheKey = identity.blockKey(blockStart / blockSize)
                runCatching {
                    cache.put(
                        cacheKey,
                        VideoCacheCrypto.encrypt(key, cacheKey, block),
                        currentGeneration,
                    )
                }
            }
        }
        // Returns at most the bytes filled so far and never crosses the block end, so callers may
        // get fewer bytes than length.
        val count = minOf(length, filled - blockOffset)
        System.arraycopy(block, blockOffset, output, offset, count)
        try {
            checkAccess()
        } catch (error: Exception) {
            output.fill(0, offset, offset + count)
            throw error
        }
        return count
    }

    private fun discardBlock() {
        runCatching { input?.close() }
        input = null
        current?.fill(0)
        current = null
        currentStart = -1L
        currentGeneration = -1L
        filled = 0
    }

    override fun close() {
        // This is set before taking the lock, so a readAt in progress fails at its next
        // checkAccess.
        closed = true
        source.close()
        synchronized(this) {
            discardBlock()
            key.fill(0)
        }
    }

    companion object {
        const val BLOCK_SIZE = 4 * 1024 * 1024
    }
}
