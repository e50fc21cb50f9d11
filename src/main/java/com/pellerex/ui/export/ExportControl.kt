/*
 * Tracks one export by id: cancel and complete each succeed once and exclude each other, and
 * checkAllowed throws after either.
 */
package com.pellerex.ui.export

import java.io.IOException

class ExportControl(
    val id: String,
    private val onCancel: () -> Unit,
) {
    private var cancelled = false
    private var completed = false

    fun cancel(requestedId: String): Boolean {
        synchronized(this) {
            if (requestedId != id || cancelled || completed) return false
            cancelled = true
        }
        // Runs outside the lock so the callback cannot block other calls on this control.
        onCancel()
        return true
    }

    @Synchronized
    fun checkAllowed() {
        if (cancelled || completed) throw IOException("保存已取消")
    }

    @Synchronized
    fun complete(): Boolean = if (cancelled || completed) false else {
        completed = true
        true
    }

    @Synchronized
    fun isCancelled(): Boolean = cancelled
}
