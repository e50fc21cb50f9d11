/*
 * Formats milliseconds as mm:ss under an hour and h:mm:ss otherwise, dropping partial seconds.
 * Null or non-positive input gives null.
 */
package com.pellerex.ui.files

import java.util.Locale

fun formatVideoDuration(milliseconds: Long?): String? {
    if (milliseconds == null || milliseconds <= 0L) return null
    val totalSeconds = milliseconds / 1000L
    return if (totalSeconds < 3_600L) {
        String.format(Locale.ROOT, "%02d:%02d", totalSeconds / 60, totalSeconds % 60)
    } else {
        // For example, 3,725,000 ms is 3725 s, giving 1:02:05.
        String.format(
            Locale.ROOT, "%d:%02d:%02d",
            totalSeconds / 3_600, (totalSeconds / 60) % 60, totalSeconds % 60,
        )
    }
}
