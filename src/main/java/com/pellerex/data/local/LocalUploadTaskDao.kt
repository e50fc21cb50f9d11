/*
 * Room queries over upload rows. Pending rows are listed, and a row is fetched or deleted by its
 * file path. Upsert replaces any existing row with the same path.
 */
package com.pellerex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LocalUploadTaskDao {
    /**
     * Only rows whose status is exactly the text 'pending' match.
     */
    @Query("SELECT * FROM local_upload_task WHERE status = 'pending'")
    suspend fun getPending(): List<LocalUploadTask>

    @Query("SELECT * FROM local_upload_task WHERE filePath = :path LIMIT 1")
    suspend fun getByPath(path: String): LocalUploadTask?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(task: LocalUploadTask)

    @Query("DELETE FROM local_upload_task WHERE filePath = :path")
    suspend fun deleteByPath(path: String)
}
