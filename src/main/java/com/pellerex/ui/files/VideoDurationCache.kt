/*
 * Synchronized LRU cache of nullable video durations keyed by string and bounded by capacity, with
 * one process-wide shared instance.
 */
package com.pellerex.ui.files

import java.util.LinkedHashMap

class VideoDurationCache(private val capacity: Int = 256) {
    // 按访问顺序排列，超出容量时淘汰最久未用的条目
    private val entries = LinkedHashMap<String, Long?>(16, 0.75f, true)

    /**
     * Check contains before get, because get returns null both for an absent key and for a stored
     * null.
     */
    @Synchronized
    fun contains(key: String): Boolean = key in entries

    @Synchronized
    fun get(key: String): Long? = entries[key]

    @Synchronized
    fun put(key: String, duration: Long?) {
        entries[key] = duration
        while (entries.size > capacity) {
            entries.remove(entries.keys.first())
        }
    }

    companion object {
        val shared = VideoDurationCache()
    }
}
