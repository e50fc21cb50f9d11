/*
 * Contract for uploading a file to an optional folder, reporting progress through a callback.
 */
package com.pellerex.data.repository

import java.io.File

interface UploadDataSource {
    suspend fun upload(
        file: File,
        folderId: Long?,
        displayName: String,
        mimeType: String,
        onProgress: (Int, Int) -> Unit
    )
}
