/*
 * Row with default id 1, storing a failure count and a lock-until millisecond value.
 */
package com.pellerex.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pin_lock")
data class PinLockEntity(
    @PrimaryKey
    val id: Int = 1,
    val failCount: Int = 0,
    val lockedUntilMs: Long = 0L
)
