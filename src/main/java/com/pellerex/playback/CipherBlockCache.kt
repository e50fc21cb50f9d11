/*
 * Stores encrypted byte blocks under string keys; only put also carries a generation number.
 */
package com.pellerex.playback

import java.io.IOException

interface CipherBlockCache {
    fun generation(): Long

    @Throws(IOException::class)
    fun get(key: String): ByteArray?

    @Throws(IOException::class)
    fun put(
        key: String,
        bytes: ByteArray,
        generation: Long,
    )

    fun remove(key: String)
}
