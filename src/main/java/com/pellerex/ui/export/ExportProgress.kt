/*
 * Immutable snapshot of one export's state, tagged with its id and owner.
 */
package com.pellerex.ui.export

data class ExportProgress(
    val id: String,
    val owner: ExportOwner,
    val percent: Int,
    val message: String,
    val running: Boolean,
)
