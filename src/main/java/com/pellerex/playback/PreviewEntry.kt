/*
 * Writes a preview record (an optional positive duration and an optional image of at most 512 KiB)
 * into a 16-byte header followed by the image bytes, and parses it back. encode and decode share
 * the magic value and size limit, and decode rejects any input whose header or length does not
 * match exactly.
 */
package com.pellerex.playback

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

internal data class PreviewEntry(val durationMs: Long?, val jpeg: ByteArray?) {
    fun encode(): ByteArray {
        // A null duration is allowed, but zero or negative is rejected because zero is the stored
        // marker for unknown.
        if ((jpeg?.size ?: 0) > MAX_IMAGE || durationMs?.let { it <= 0 } == true) {
            throw IOException("Invalid preview")
        }
        // Layout: magic, duration (0 when unknown), image length, image bytes.
        return ByteArrayOutputStream().also { buffer ->
            DataOutputStream(buffer).use { output ->
                output.writeInt(MAGIC)
                output.writeLong(durationMs ?: 0L)
                output.writeInt(jpeg?.size ?: 0)
                jpeg?.let(output::write)
            }
        }.toByteArray()
    }

    companion object {
        private const val MAGIC = 0x4d505631
        private const val MAX_IMAGE = 512 * 1024

        @Throws(IOException::class)
        fun decode(bytes: ByteArray): PreviewEntry =
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                if (bytes.size !in 16..(16 + MAX_IMAGE) || input.readInt() != MAGIC) {
                    throw IOException("Invalid preview format")
                }
                val duration = input.readLong()
                val size = input.readInt()
                // The declared length must equal the bytes after the 16-byte header; for example,
                // a 1,016-byte input needs size 1,000, so trailing or missing bytes fail.
                if (duration < 0 || size < 0 || size > MAX_IMAGE || size != bytes.size - 16) {
                    throw IOException("Invalid preview size")
                }
                PreviewEntry(
                    durationMs = duration.takeIf { it > 0 },
                    jpeg = if (size == 0) null else ByteArray(size).also(input::readFully),
                )
            }
    }
}
