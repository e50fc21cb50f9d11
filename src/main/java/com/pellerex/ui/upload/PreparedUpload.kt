/*
 * Bundles a file to upload with its display name, MIME type and workspace folder.
 */
package com.pellerex.ui.upload

import java.io.File

data class PreparedUpload(
    val file: File,
    val displayName: String,
    val mimeType: String,
    val workspace: File,
) {
    val isVideo: Boolean get() = mimeType.startsWith("video/")
    /**
     * Example: clip.mov gives clip.mp4, and a name with no dot just gains .mp4.
     */
    val compressedName: String get() = displayName.substringBeforeLast('.', displayName) + ".mp4"
}
