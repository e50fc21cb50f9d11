/*
 * Keeps one upload checkpoint as JSON in a record file, moving a legacy record into place on the
 * first load that finds no record. Every load and save validates the checkpoint's paths. Load,
 * save and clear are synchronized on the store, so they never interleave.
 */
package com.pellerex.ui.upload

import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileUploadCheckpointStore(
    private val record: File,
    private val workRoot: File,
    private val legacyRecord: File? = null,
) : UploadCheckpointStore {
    private val gson = Gson()

    @Synchronized
    @Throws(IOException::class)
    override fun load(): UploadCheckpoint? {
        if (!record.exists()) {
            // Migrate the legacy record into the current location, then drop the old file
            val legacy = legacyRecord?.takeIf(File::isFile) ?: return null
            val checkpoint = checkNotNull(gson.fromJson(legacy.readText(), UploadCheckpoint::class.java)) {
                "上传任务记录无效"
            }
            validate(checkpoint)
            // The legacy file is deleted only after this write succeeds, so a failed save leaves
            // it for a retry; the read below then parses the new record.
            save(checkpoint)
            check(legacy.delete()) { "旧版上传记录已保留，请重试迁移" }
        }
        val checkpoint = checkNotNull(gson.fromJson(record.readText(), UploadCheckpoint::class.java)) {
            "上传任务记录无效"
        }
        validate(checkpoint)
        return checkpoint
    }

    @Synchronized
    @Throws(IOException::class)
    override fun save(checkpoint: UploadCheckpoint) {
        validate(checkpoint)
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        check(record.parentFile!!.mkdirs() || record.parentFile!!.isDirectory)
        // Write to a synced temp file and move it over the record atomically
        val temp = File(record.parentFile, "${record.name}.tmp")
        FileOutputStream(temp).use { output ->
            output.write(gson.toJson(checkpoint).toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
        Files.move(
            temp.toPath(),
            record.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    @Synchronized
    override fun clear() {
        // A missing record already counts as cleared.
        check(!record.exists() || record.delete()) { "无法清除任务记录" }
    }

    @Throws(IOException::class)
    private fun validate(checkpoint: UploadCheckpoint) {
        val workspace = File(checkpoint.workspacePath).canonicalFile
        // With workRoot /w, workspace /w/job passes, but /w/a/job fails because it must be a
        // direct child.
        check(workspace.parentFile == workRoot.canonicalFile) { "上传缓存路径无效" }
        // The separator stops /w/jobx/f from matching /w/job, and it rejects the workspace path
        // itself.
        check(File(checkpoint.filePath).canonicalPath.startsWith(workspace.path + File.separator)) {
            "上传文件路径无效"
        }
    }
}
