/*
 * Gives Media3 a non-network, read-only byte range of a vault video, backed by a PlaybackCache
 * reader. open checks the start position, opens the reader with the session access and sets how
 * many bytes remain. read copies from the current position and advances it. close releases the
 * reader and ends the transfer.
 */
package com.pellerex.ui.viewer

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec
import com.pellerex.playback.CachedVideoReader
import com.pellerex.playback.PlaybackCache
import com.pellerex.security.VaultSession
import java.io.IOException
import kotlin.math.min

class PellerexDataSource(
    private val fileId: Long,
    private val size: Long,
    private val createdAt: String,
    private val access: VaultSession.Access? = VaultSession.current()
) : BaseDataSource(false) {
    private var reader: CachedVideoReader? = null
    private var uri: Uri? = null
    private var position = 0L
    private var remaining = 0L
    private var opened = false

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        // Any earlier reader is released first, so reopening does not leak it.
        close(); transferInitializing(dataSpec)
        if (dataSpec.position > size) throw IOException("Video position exceeds size")
        reader = PlaybackCache.open(fileId, size, createdAt, access ?: throw IOException("请先解锁秘界"))
        position = dataSpec.position
        // With size 1000 and position 200, an unset length gives 800, a length of 500 gives 500,
        // and a length of 900 is cut to 800.
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) size - position else min(dataSpec.length, size - position)
        uri = dataSpec.uri; opened = true; transferStarted(dataSpec)
        return remaining
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // The request never exceeds what remains, so a 4096-byte read with 100 bytes left asks for
        // only 100.
        val read = (reader ?: throw IOException("Playback not opened"))
            .readAt(position, buffer, offset, min(length.toLong(), remaining).toInt())
        if (read < 0) return C.RESULT_END_OF_INPUT
        position += read; remaining -= read; bytesTransferred(read); return read
    }

    override fun getUri() = uri

    @Throws(IOException::class)
    override fun close() {
        reader?.close(); reader = null; uri = null; remaining = 0
        // transferEnded fires only after a matching transferStarted. That holds when close is
        // called more than once, or when open threw before it finished.
        if (opened) { opened = false; transferEnded() }
    }
}
