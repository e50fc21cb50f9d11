/*
 * Fires a callback once enough taps fall within a sliding time window, then starts counting
 * afresh.
 */
package com.pellerex.util

import kotlin.collections.ArrayDeque

/**
 * 连续点击检测器。
 * 在 [windowMs] 毫秒内点击满 [requiredTaps] 次后触发回调并重置。
 */
class TapDetector(
    private val requiredTaps: Int = 5,
    private val windowMs: Long = 2000L,
    private val onTriggered: () -> Unit
) {
    private val tapTimes = ArrayDeque<Long>()

    fun onTap(timestampMs: Long = System.currentTimeMillis()) {
        tapTimes.addLast(timestampMs)
        // 移除超出时间窗口的旧点击
        while (tapTimes.isNotEmpty() && timestampMs - tapTimes.first() > windowMs) {
            tapTimes.removeFirst()
        }
        if (tapTimes.size >= requiredTaps) {
            tapTimes.clear()
            onTriggered()
        }
    }
}
