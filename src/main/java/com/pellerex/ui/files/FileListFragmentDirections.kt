/*
 * Builds navigation actions that lead from the file list to video, image, text, folder and upload
 * screens, each packing its inputs into a Bundle. Callers go through the companion factory
 * methods, which hide the private data classes behind the NavDirections type, and navigation then
 * reads actionId and arguments. Each value is stored under a plain string key, so the receiving
 * screen finds it only under that same key.
 */
package com.pellerex.ui.files

import android.os.Bundle
import androidx.navigation.NavDirections
import com.pellerex.R

/**
 * The private constructor stops instances, so only the companion's factories are used.
 */
class FileListFragmentDirections private constructor() {
  /**
   * Data class equality compares all four fields, so two actions for the same file but with a
   * different rotation are not equal.
   */
  private data class ActionFilesToVideo(
    val fileId: Long,
    val fileSize: Long,
    val fileCreatedAt: String,
    val rotationDegrees: Int = 0
  ) : NavDirections {
    override val actionId: Int = R.id.action_files_to_video

    /**
     * This is a getter, so each read builds a new Bundle from the current field values.
     */
    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("fileId", this.fileId)
        result.putLong("fileSize", this.fileSize)
        result.putString("fileCreatedAt", this.fileCreatedAt)
        result.putInt("rotationDegrees", this.rotationDegrees)
        return result
      }
  }

  /**
   * Carries only the id and rotation, so size and creation time are not passed to this
   * destination.
   */
  private data class ActionFilesToImage(
    val fileId: Long,
    val rotationDegrees: Int = 0
  ) : NavDirections {
    override val actionId: Int = R.id.action_files_to_image

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("fileId", this.fileId)
        result.putInt("rotationDegrees", this.rotationDegrees)
        return result
      }
  }

  private data class ActionFilesToText(
    val fileId: Long,
    val fileSize: Long,
    val fileCreatedAt: String,
    val fileName: String
  ) : NavDirections {
    override val actionId: Int = R.id.action_files_to_text

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("fileId", this.fileId)
        result.putLong("fileSize", this.fileSize)
        result.putString("fileCreatedAt", this.fileCreatedAt)
        result.putString("fileName", this.fileName)
        return result
      }
  }

  /**
   * The -1L default is written to the Bundle like any other id, since the field cannot be null.
   */
  private data class ActionFilesToFolder(
    val folderId: Long = -1L
  ) : NavDirections {
    override val actionId: Int = R.id.action_files_to_folder

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("folderId", this.folderId)
        return result
      }
  }

  private data class ActionFilesToUpload(
    val folderId: Long = -1L
  ) : NavDirections {
    override val actionId: Int = R.id.action_files_to_upload

    override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("folderId", this.folderId)
        return result
      }
  }

  companion object {
    /**
     * rotationDegrees defaults to 0, so callers may leave it out.
     */
    fun actionFilesToVideo(
      fileId: Long,
      fileSize: Long,
      fileCreatedAt: String,
      rotationDegrees: Int = 0
    ): NavDirections = ActionFilesToVideo(fileId, fileSize, fileCreatedAt, rotationDegrees)

    fun actionFilesToImage(fileId: Long, rotationDegrees: Int = 0): NavDirections =
        ActionFilesToImage(fileId, rotationDegrees)

    fun actionFilesToText(
      fileId: Long,
      fileSize: Long,
      fileCreatedAt: String,
      fileName: String
    ): NavDirections = ActionFilesToText(fileId, fileSize, fileCreatedAt, fileName)

    fun actionFilesToFolder(folderId: Long = -1L): NavDirections = ActionFilesToFolder(folderId)

    fun actionFilesToUpload(folderId: Long = -1L): NavDirections = ActionFilesToUpload(folderId)
  }
}
