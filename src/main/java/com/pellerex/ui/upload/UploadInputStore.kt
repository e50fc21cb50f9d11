/*
 * Copies the content behind a URI into a new private work directory and returns a PreparedUpload
 * with the file, its cleaned name, a MIME type and that directory. prepare runs copy on the IO
 * dispatcher. copy passes the directory to a callback as soon as it picks the path, so prepare can
 * delete it when a later step throws or the caller is cancelled. copy then reads the name and size
 * from the provider, cleans the name, works out the MIME type, checks free space and streams the
 * bytes into a "source" subfolder.
 */
package com.pellerex.ui.upload

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UploadInputStore(context: Context) {
    private val context = context.applicationContext

    suspend fun prepare(uri: Uri): PreparedUpload {
        var ownedWorkspace: File? = null
        try {
            // The callback records the directory before anything is created in it, so the catch
            // below can still remove it.
            return withContext(Dispatchers.IO) { copy(uri) { ownedWorkspace = it } }
        } catch (error: Exception) {
            // Remove the partially created workspace even if the caller was cancelled.
            withContext(NonCancellable + Dispatchers.IO) { ownedWorkspace?.deleteRecursively() }
            throw error
        }
    }

    private suspend fun copy(uri: Uri, onWorkspace: (File) -> Unit): PreparedUpload {
        val resolver = context.contentResolver
        var displayName = "upload"
        var expectedSize = -1L
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                // A missing DISPLAY_NAME column throws, but a null value keeps "upload".
                displayName = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)) ?: displayName
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // If SIZE is absent or null, expectedSize stays -1 and the space check below is
                // skipped.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) expectedSize = cursor.getLong(sizeIndex)
            }
        }
        // Keeps only the part after the last slash or backslash, drops control characters and caps
        // the length at 180; "dir/clip.mov" gives "clip.mov", and "a/.." gives "upload".
        val safeName = displayName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .filterNot(Char::isISOControl)
            .take(180)
            .ifBlank { "upload" }
            .let { if (it == "." || it == "..") "upload" else it }
        val extension = safeName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // The provider's type wins unless it is missing or the generic octet-stream, then the
        // extension lookup, then octet-stream; "clip.MOV" with no provider type gives
        // "video/quicktime".
        val mimeType = when (extension) {
            "mov" -> "video/quicktime"
            else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        }.let { resolved -> resolver.getType(uri)?.takeIf { it != "application/octet-stream" } ?: resolved }
            ?: "application/octet-stream"

        val root = File(context.noBackupFilesDir, "upload-work").apply {
            // mkdirs returns false when the root already exists, so isDirectory accepts that case.
            if (!mkdirs() && !isDirectory) error("无法创建上传缓存")
        }
        // A 100 MiB file needs at least 116 MiB usable, counting the 16 MiB margin.
        if (expectedSize > 0L && root.usableSpace - CACHE_FILE_MARGIN_BYTES < expectedSize) {
            error("手机剩余空间不足，无法读取此文件")
        }
        val ownedDir = File(root, UUID.randomUUID().toString()).also(onWorkspace)
        // The UUID path is new, so a false result here means the directory could not be made.
        val sourceDir = File(ownedDir, "source").apply { if (!mkdirs()) error("无法创建上传缓存") }
        val target = File(sourceDir, safeName)
        try {
            resolver.openInputStream(uri)?.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checks for cancellation before each 64 KiB chunk, since read itself does
                        // not.
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            } ?: error("无法读取所选文件")
            // A cancellation during the last write still fails the call instead of returning a
            // result.
            currentCoroutineContext().ensureActive()
            return PreparedUpload(target, safeName, mimeType, ownedDir)
        } catch (error: Exception) {
            ownedDir.deleteRecursively()
            throw error
        }
    }

    private companion object {
        const val CACHE_FILE_MARGIN_BYTES = 16L * 1024L * 1024L
    }
}
