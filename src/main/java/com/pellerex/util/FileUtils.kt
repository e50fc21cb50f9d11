/*
 * Splits a file into about 20 chunks clamped to 5 KB–5 MB, counts and reads them by index, and
 * hashes the whole file to hex MD5.
 */
package com.pellerex.util

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object FileUtils {
    /** 最大分片 5 MB，最小分片 5 KB */
    const val MIN_CHUNK = 5L * 1024
    const val MAX_CHUNK = 5L * 1024 * 1024

    /** 根据文件大小返回合适的分片大小（20 等份，边界 [5 KB, 5 MB]） */
    fun chunkSizeFor(fileSize: Long): Long =
        (fileSize / 20).coerceIn(MIN_CHUNK, MAX_CHUNK)

    /** 根据文件大小计算分片数 */
    fun calcChunkCount(fileSize: Long): Int {
        if (fileSize == 0L) return 1
        val chunkSize = chunkSizeFor(fileSize)
        // Ceiling division: a 12 KB file uses 5 KB chunks, so (12288 + 5119) / 5120 = 3.
        return ((fileSize + chunkSize - 1) / chunkSize).toInt()
    }

    /** 按指定分片大小计算分片数 */
    fun chunkCount(fileSize: Long, chunkSize: Int): Int =
        ((fileSize + chunkSize - 1) / chunkSize).toInt()

    /** 计算文件 MD5 */
    fun md5(file: File, checkCancelled: () -> Unit = {}): String {
        val digest = MessageDigest.getInstance("MD5")
        FileInputStream(file).use { input ->
            val buf = ByteArray(8 * 1024)
            while (true) {
                // Runs before each 8 KB read, so the caller can abort hashing only by throwing.
                checkCancelled()
                val read = input.read(buf)
                if (read == -1) break
                digest.update(buf, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /** 读取指定分片的字节 */
    fun readChunk(file: File, chunkIndex: Int): ByteArray {
        // Uses the automatic chunk size, matching calcChunkCount rather than chunkCount with a
        // custom size.
        val chunkSize = chunkSizeFor(file.length())
        val offset = chunkIndex.toLong() * chunkSize
        val size = minOf(chunkSize, file.length() - offset).toInt()
        val buf = ByteArray(size)
        FileInputStream(file).use { s ->
            s.skip(offset)
            s.read(buf)
        }
        return buf
    }
}
