/*
 * Immutable folder record; a null parentId leaves the folder without a parent.
 */
package com.pellerex.data.model

data class Folder(
    val id: Long,
    val name: String,
    val parentId: Long?
)
