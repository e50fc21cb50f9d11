/*
 * Reply to starting an upload, listing chunks already stored and an optional upload token.
 */
package com.pellerex.data.api

data class InitUploadResponse(
    val taskId: Long,
    val totalChunks: Int,
    val uploadedChunks: List<Int>,
    val status: String? = null,
    val uploadToken: String? = null
)
