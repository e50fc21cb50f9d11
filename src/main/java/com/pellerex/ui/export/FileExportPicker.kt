/*
 * Builds a create-document intent for saving a file, using octet-stream for a missing or blank
 * MIME type.
 */
package com.pellerex.ui.export

import android.content.Intent
import com.pellerex.data.model.FileMeta

object FileExportPicker {
    fun intent(file: FileMeta): Intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = file.mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        // Strips any folder part under either separator, so a/b\c.txt becomes c.txt, and a blank
        // result becomes file.
        val safeName = file.name.substringAfterLast('/').substringAfterLast('\\').ifBlank { "file" }
        putExtra(Intent.EXTRA_TITLE, safeName)
        putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    }
}
