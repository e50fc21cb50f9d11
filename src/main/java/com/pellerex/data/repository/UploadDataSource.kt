package com.pellerex.data.repository

import java.io.File

interface UploadDataSource {
    /**
     * Either progress value may be null when it is unknown.
     */
    suspend fun upload(
        file: File,
        folderId: Long?,
        displayName: String,
        mimeType: String,
        onProgress: (Int?, Int?) -> Unit
    )
}
