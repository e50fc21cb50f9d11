/*
 * Checks a PIN against a fixed value and saves the fail count and lock deadline through the DAO,
 * so a lock outlasts this object. Each wrong PIN adds one to the count, reaching maxAttempts sets
 * a deadline lockDurationMs ahead, and a correct PIN resets the stored state.
 */
package com.pellerex.security

import com.pellerex.data.local.PinLockDao
import com.pellerex.data.local.PinLockEntity

class PinManager(
    private val dao: PinLockDao,
    private val correctPin: String,
    private val maxAttempts: Int = 3,
    private val lockDurationMs: Long = 600_000L // 10 分钟
) {
    suspend fun verify(input: String): PinResult {
        val state = dao.get() ?: PinLockEntity()

        // 锁定期内任何输入都拒绝，不接受中间状态
        if (state.lockedUntilMs > System.currentTimeMillis()) {
            return PinResult(false, isLocked = true, lockedUntilMs = state.lockedUntilMs)
        }

        if (input != correctPin) {
            val newFailCount = state.failCount + 1
            // With maxAttempts 3, the third wrong PIN gives count 3 and locks for 600000 ms; the
            // count is not reset when the lock ends, so the next wrong PIN locks again at once.
            val lockedUntil = if (newFailCount >= maxAttempts) {
                System.currentTimeMillis() + lockDurationMs
            } else 0L
            dao.upsert(PinLockEntity(failCount = newFailCount, lockedUntilMs = lockedUntil))
            return PinResult(false, isLocked = lockedUntil > 0, lockedUntilMs = lockedUntil, failCount = newFailCount)
        }

        dao.reset()
        return PinResult(true)
    }

    suspend fun isLocked(): Boolean {
        val state = dao.get() ?: return false
        return state.lockedUntilMs > System.currentTimeMillis()
    }
}
