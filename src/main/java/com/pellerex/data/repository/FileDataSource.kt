/*
 * Declares the suspending folder and file operations a storage backend must provide: listing
 * folders and files by parent or all at once, creating, renaming and moving folders, and moving,
 * renaming, rotating and deleting files.
 */
package com.pellerex.data.repository

import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder

interface FileDataSource {
    suspend fun listFolders(parentId: Long? = null): List<Folder>
    suspend fun listAllFolders(): List<Folder>
    suspend fun listFiles(folderId: Long? = null): List<FileMeta>
    suspend fun listAllFiles(): List<FileMeta>
    suspend fun createFolder(name: String, parentId: Long?): Folder
    suspend fun renameFolder(folderId: Long, name: String)
    suspend fun moveFolder(folderId: Long, parentId: Long?)
    suspend fun moveFile(fileId: Long, folderId: Long?)
    suspend fun renameFile(fileId: Long, name: String)
    suspend fun updateFileRotation(fileId: Long, rotationDegrees: Int)
    suspend fun deleteFile(fileId: Long)
}
