/*
 * Closed set of upload states: Ready, Uploading and Complete carry byte counts, and Paused,
 * CompressionFailed and Failed each carry a message.
 */
package com.pellerex.ui.upload

sealed interface UploadState {
    data object Idle : UploadState
    data object Preparing : UploadState
    data class Ready(
        val name: String,
        val bytes: Long,
    ) : UploadState
    /**
     * The nullable percent matches the Int? progress callback of VideoCompressor.
     */
    data class Compressing(
        val percent: Int?,
    ) : UploadState
    data class Uploading(
        val current: Int,
        val total: Int,
        val originalBytes: Long,
        val uploadBytes: Long,
    ) : UploadState
    data class Paused(val message: String) : UploadState
    data object Cancelling : UploadState
    data class Complete(
        val originalBytes: Long,
        val uploadBytes: Long,
    ) : UploadState
    data class CompressionFailed(val message: String) : UploadState
    data class Failed(val message: String) : UploadState
}
