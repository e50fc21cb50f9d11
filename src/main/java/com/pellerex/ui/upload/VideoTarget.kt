/*
 * Output width, height and bitrate produced by VideoCompressionPolicy.target.
 */
package com.pellerex.ui.upload

data class VideoTarget(
    val width: Int,
    val height: Int,
    val bitrate: Int,
)
