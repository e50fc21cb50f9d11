/*
 * Reads the PIN lock row with id 1 and replaces the row on write. Reset deletes every row in the
 * table.
 */
package com.pellerex.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PinLockDao {
    @Query("SELECT * FROM pin_lock WHERE id = 1")
    suspend fun get(): PinLockEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: PinLockEntity)

    @Query("DELETE FROM pin_lock")
    suspend fun reset()
}
