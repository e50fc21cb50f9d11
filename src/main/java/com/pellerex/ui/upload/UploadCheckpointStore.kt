/*
 * Contract for persisting one upload checkpoint; load and save may throw IOException, while clear
 * declares nothing.
 */
package com.pellerex.ui.upload

import java.io.IOException

interface UploadCheckpointStore {
    @Throws(IOException::class)
    fun load(): UploadCheckpoint?
    @Throws(IOException::class)
    fun save(checkpoint: UploadCheckpoint)
    fun clear()
}
