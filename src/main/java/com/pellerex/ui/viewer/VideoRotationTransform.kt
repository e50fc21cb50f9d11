/*
 * Computes the uniform scale that fits a rotated video surface inside its container; on quarter
 * turns the surface's height is compared against the container width and its width against the
 * container height.
 */
package com.pellerex.ui.viewer

import kotlin.math.min

/**
 * 视频旋转后的显示缩放计算。
 *
 *  - 0°/180°：尺寸不变，缩放 1
 *  - 90°/270°：宽高对调，取能放入容器的缩放
 */
object VideoRotationTransform {

    fun fitScale(
        containerWidth: Int,
        containerHeight: Int,
        surfaceWidth: Int,
        surfaceHeight: Int,
        rotationDegrees: Int,
    ): Float {
        // Any non-positive dimension means layout is not ready, so the result is 1.
        if (containerWidth <= 0 || containerHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return 1f // 尺寸未就绪时不缩放
        }
        val normalized = ((rotationDegrees % 360) + 360) % 360
        // Half turns keep the original footprint and are never rescaled.
        if (normalized % 180 == 0) return 1f
        // For example, a 1080×1920 container and a 1080×608 surface at 90° give 1080/608 ≈ 1.776
        // and 1920/1080 ≈ 1.778, so the minimum, 1.776, is used.
        val scaleX = containerWidth.toFloat() / surfaceHeight
        val scaleY = containerHeight.toFloat() / surfaceWidth
        return min(scaleX, scaleY)
    }
}
