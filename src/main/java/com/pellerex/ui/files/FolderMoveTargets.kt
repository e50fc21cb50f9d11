package com.pellerex.ui.files

import com.pellerex.data.model.Folder

fun folderMoveTargets(folders: List<Folder>, excludedFolderId: Long? = null): List<FolderMoveTarget> {
  val byId = folders.associateBy { it.id }
  // The root target always comes first and has a null id, so the list is never empty.
  return listOf(FolderMoveTarget(id = null, label = "根目录")) + folders.mapNotNull { folder ->
    val names = mutableListOf<String>()
    val visited = mutableSetOf<Long?>()
    var current: Long? = folder.id
    // Walk up to the root; folders inside the excluded one, in a cycle or with a missing parent are skipped
    while (current != null) {
      if (current == excludedFolderId || !visited.add(current)) return@mapNotNull null
      val item = byId[current] ?: return@mapNotNull null
      names.add(item.name)
      current = item.parentId
    }
    // Names were gathered leaf first. For B inside A this reverses them to 根目录 / A / B.
    FolderMoveTarget(id = folder.id, label = "根目录 / " + names.asReversed().joinToString(" / "))
  }
}
