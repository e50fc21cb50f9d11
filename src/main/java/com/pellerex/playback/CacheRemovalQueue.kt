/*
 * Keeps a persisted, ordered set of prefixes waiting for removal. read fills it lazily once,
 * enqueue adds a prefix and saves, and drain hands each prefix to a callback and saves whatever
 * remains. All of this runs under the object's lock.
 */
package com.pellerex.playback

class CacheRemovalQueue(
    private val read: () -> Set<String>,
    private val save: (Set<String>) -> Boolean,
) {
    private val pending = linkedSetOf<String>()

    private var loaded = false

    /**
     * A failed read leaves loaded false, so the next call tries the read again.
     */
    private fun load(): Boolean {
        if (loaded) {
            return true
        }
        return try {
            pending += read()
            loaded = true
            true
        } catch (error: Exception) {
            false
        }
    }

    @Synchronized
    fun enqueue(prefix: String): Boolean {
        val ready = load()
        pending += prefix
        // Saving only after a successful load keeps an unread set from overwriting the stored
        // prefixes, but the prefix still stays in memory.
        return ready && runCatching { save(pending.toSet()) }.getOrDefault(false)
    }

    @Synchronized
    fun drain(remove: (String) -> Unit): Boolean {
        if (!load()) {
            return false
        }
        if (pending.isEmpty()) {
            return true
        }
        val snapshot = pending.toSet()
        snapshot.forEach { prefix ->
            try {
                remove(prefix)
                pending -= prefix
            } catch (error: Exception) {
                // Failed removals stay pending for the next drain.
            }
        }
        if (!runCatching { save(pending.toSet()) }.getOrDefault(false)) {
            // Restoring the snapshot makes memory match what was last saved, so prefixes already
            // removed are retried later.
            pending += snapshot
            return false
        }
        return pending.isEmpty()
    }

    @Synchronized
    fun pendingCount(): Int = pending.size
}
