/*
 * Holds one export run's id, owner, destination, size, control and transfer, plus a volatile
 * output stream that cancel closes.
 */
package com.pellerex.ui.export

import android.net.Uri
import java.io.OutputStream

class FileExportTask(
    val id: String,
    val owner: ExportOwner,
    val uri: Uri,
    val size: Long,
    val control: ExportControl,
    val transfer: FileExportTransfer
) {
    @Volatile
    var output: OutputStream? = null
}
