/*
 * Picks an output size and bitrate for re-encoding a video from its stored size and rotation, and
 * afterward judges whether the re-encoded file should be used.
 */
package com.pellerex.ui.upload

object VideoCompressionPolicy {
    fun target(
        width: Int,
        height: Int,
        rotation: Int,
    ): VideoTarget {
        require(width >= 2 && height >= 2) { "无法读取视频尺寸" }
        // Brings rotation into 0..359, so -90 becomes 270; quarter turns then swap width and
        // height.
        val rotated = rotation % 360
        val normalized = if (rotated < 0) rotated + 360 else rotated
        val swap = normalized == 90 || normalized == 270
        val displayWidth = if (swap) height else width
        val displayHeight = if (swap) width else height

        // Fits within 1920x1080 and never upscales; 3840x2160 scales by 0.5 to 1920x1080.
        val scaleLimit = minOf(
            1.0,
            1_920.0 / maxOf(displayWidth, displayHeight),
            1_080.0 / minOf(displayWidth, displayHeight),
        )
        // Truncates down to an even value of at least 2.
        val targetWidth = (displayWidth * scaleLimit).toInt().let { it - it % 2 }.coerceAtLeast(2)
        val targetHeight = (displayHeight * scaleLimit).toInt().let { it - it % 2 }.coerceAtLeast(2)

        val pixels = targetWidth.toLong() * targetHeight.toLong()
        // Uses 2 per pixel, clamped; 1920x1080 gives 4,147,200, capped at 4,000,000.
        val bitrate = (pixels * 2L)
            .coerceIn(500_000L, 4_000_000L)
            .toInt()

        return VideoTarget(targetWidth, targetHeight, bitrate)
    }

    fun useCompressed(
        originalBytes: Long,
        outputBytes: Long,
    ): Boolean {
        // The output is used only if it is nonempty and smaller than the original.
        return outputBytes > 0L && outputBytes < originalBytes
    }
}
