/*
 * Holds one file's metadata as an immutable value; rotationDegrees defaults to 0 when omitted.
 */
package com.pellerex.data.model

data class FileMeta(
    val id: Long,
    val name: String,
    val size: Long,
    val mimeType: String?,
    val folderId: Long?,
    val status: String,
    val createdAt: String,
    val rotationDegrees: Int = 0
)
