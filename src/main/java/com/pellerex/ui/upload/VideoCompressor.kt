/*
 * Re-encodes input into output while suspended, reporting progress as a nullable integer.
 */
package com.pellerex.ui.upload

import java.io.File

interface VideoCompressor {
    suspend fun compress(
        input: File,
        output: File,
        onProgress: (Int?) -> Unit,
    )
}
