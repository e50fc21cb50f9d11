/*
 * Identifies a video thumbnail and derives a lowercase hex SHA-256 cache key from the server, the
 * vault access identity, file id, size and generation; access defaults to the current vault
 * session when constructed.
 */
package com.pellerex.ui.files

import com.pellerex.security.VaultSession
import java.security.MessageDigest

internal data class VideoThumbnail(
    val fileId: Long,
    val size: Long,
    val server: String,
    val generation: Long,
    val access: VaultSession.Access? = VaultSession.current(),
) {
    /**
     * Fields are joined with NUL separators so adjacent values cannot run together; a null access
     * contributes the text "null" for its three fields.
     */
    internal val cacheKey =
        MessageDigest
            .getInstance("SHA-256")
            .digest(
                "$server\u0000${access?.userId}\u0000${access?.spaceId}\u0000${access?.generation}\u0000$fileId\u0000$size\u0000$generation"
                    .toByteArray(Charsets.UTF_8),
            ).joinToString("") { "%02x".format(it) }

    /**
     * Returns a constant, so the string form shows none of the fields.
     */
    override fun toString(): String = "VideoThumbnail"
}
