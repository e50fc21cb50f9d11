/*
 * Wraps either a folder or a file so that one list can hold both.
 */
package com.pellerex.ui.files

import com.pellerex.data.model.FileMeta
import com.pellerex.data.model.Folder

sealed class FileListItem {
  data class FolderEntry(val folder: Folder) : FileListItem()
  data class FileEntry(val file: FileMeta) : FileListItem()
}
