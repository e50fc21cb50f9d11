/*
 * Builds hashed cache key strings for a file. Block keys join a hash of server, user, space and
 * file id with a hash of size and creation time, so a changed size or timestamp gives new keys,
 * while filePrefix stays the same for any size or timestamp.
 */
package com.pellerex.playback

import java.security.MessageDigest

internal data class VideoCacheIdentity(
    val server: String,
    val userId: Long,
    val fileId: Long,
    val size: Long,
    val createdAt: String,
    val spaceId: Long = 0,
) {
    val scope = "$server\u0000$userId\u0000$spaceId"
    val filePrefix = filePrefix(server, userId, fileId, spaceId)
    val prefix = "$filePrefix${digest("$size\u0000$createdAt")}."

    fun blockKey(index: Long) = "$prefix$index"

    companion object {
        fun filePrefix(server: String, userId: Long, fileId: Long, spaceId: Long = 0) =
            "${digest("$server\u0000$userId\u0000$spaceId\u0000$fileId")}."

        private fun digest(value: String) = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
