/*
 * Holds at most one upload checkpoint in memory; save replaces it and clear drops it.
 */
package com.pellerex.ui.upload

class MemoryUploadCheckpointStore : UploadCheckpointStore {
    private var value: UploadCheckpoint? = null
    override fun load() = value
    override fun save(checkpoint: UploadCheckpoint) { value = checkpoint }
    override fun clear() { value = null }
}
