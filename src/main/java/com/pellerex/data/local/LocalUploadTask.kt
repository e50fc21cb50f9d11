/*
 * Room row for one chunked file upload, keyed by the local file path, so each path has at most one
 * row; status starts as pending.
 */
package com.pellerex.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_upload_task")
data class LocalUploadTask(
    @PrimaryKey val filePath: String,
    val fileName: String,
    val fileSize: Long,
    val fileMd5: String,
    val totalChunks: Int,
    val serverTaskId: Long?,
    val uploadedChunks: String = "",
    val status: String = "pending",
    val ownerId: Long = 0L,
    val spaceId: Long = 0L,
    val serverUrl: String = "",
    val mimeType: String = "application/octet-stream",
    val folderId: Long? = null
)
