/*
 * Reads and writes one encrypted preview entry per resource in the shared block cache, using a
 * copy of the key that close wipes. An entry with a thumbnail uses the resource as its key and one
 * without uses the ".duration" key; read tries them in that order.
 */
package com.pellerex.playback

import java.io.Closeable
import java.io.IOException

internal class EncryptedPreviewCache(
    private val disk: CipherBlockCache,
    private val resource: String,
    key: ByteArray,
    private val checkSession: () -> Unit,
) : Closeable {
    fun checkAccess() {
        if (closed) {
            throw IOException("Preview closed")
        }
        checkSession()
    }

    /**
     * This is captured once at construction and passed with every put, so the cache can refuse
     * writes made after its generation moves on.
     */
    private val generation = disk.generation()

    private val key = key.copyOf()

    private var closed = false

    fun read(): PreviewEntry? {
        checkAccess()
        val result =
            synchronized(disk) {
                var entryKey = resource
                runCatching {
                    var encrypted = disk.get(resource)
                    if (encrypted == null) {
                        // Entries without a thumbnail are stored under a separate key.
                        entryKey = "$resource.duration"
                        encrypted = disk.get(entryKey)
                    }
                    encrypted?.let {
                        val payload = VideoCacheCrypto.decrypt(key, entryKey, it)
                        try {
                            PreviewEntry.decode(payload)
                        } finally {
                            payload.fill(0)
                        }
                    }
                }.getOrElse {
                    // Removes whichever key was tried last when reading, decrypting or decoding
                    // fails.
                    runCatching { disk.remove(entryKey) }
                    null
                }
            }
        try {
            checkAccess()
            return result
        } catch (error: Exception) {
            result?.jpeg?.fill(0)
            throw error
        }
    }

    fun write(entry: PreviewEntry) {
        checkAccess()
        val payload = entry.encode()
        try {
            val entryKey = if (entry.jpeg == null) "$resource.duration" else resource
            val encrypted = VideoCacheCrypto.encrypt(key, entryKey, payload)
            checkAccess()
            // Write failures are ignored.
            runCatching {
                disk.put(entryKey, encrypted, generation)
            }
        } finally {
            payload.fill(0)
        }
    }

    override fun close() {
        closed = true
        key.fill(0)
    }
}
