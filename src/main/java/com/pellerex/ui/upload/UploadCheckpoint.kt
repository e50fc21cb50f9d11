/*
 * Records an upload's progress as plain path strings so it can be stored and later turned back
 * into a PreparedUpload.
 */
package com.pellerex.ui.upload

import java.io.File

data class UploadCheckpoint(
    val filePath: String,
    val workspacePath: String,
    val displayName: String,
    val mimeType: String,
    val folderId: Long?,
    val originalBytes: Long,
    val readyToUpload: Boolean,
) {
    fun prepared(): PreparedUpload = PreparedUpload(File(filePath), displayName, mimeType, File(workspacePath))
    companion object {
        // Keeps absolute paths, so prepared() rebuilds the same files whatever the working
        // directory.
        fun of(source: PreparedUpload, folderId: Long?, bytes: Long, ready: Boolean) = UploadCheckpoint(source.file.absolutePath, source.workspace.absolutePath, source.displayName, source.mimeType, folderId, bytes, ready)
    }
}
