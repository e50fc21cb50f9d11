/*
 * A move destination: a folder id, or null for the root, with its label.
 */
package com.pellerex.ui.files

data class FolderMoveTarget(
  val id: Long?,
  val label: String
)
