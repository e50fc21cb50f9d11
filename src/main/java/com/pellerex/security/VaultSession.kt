/*
 * Holds at most one in-memory vault unlock grant behind this object's lock. activate checks its
 * inputs and replaces the grant with a new generation, current hides the grant once expiresAt has
 * passed, and clear drops it.
 */
package com.pellerex.security

/** 当前秘界在进程内的解锁授权；锁定时丢弃，进程死亡后也不存在。 */
object VaultSession {
    data class Access(
        val server: String,
        val userId: Long,
        val spaceId: Long,
        val token: String,
        val expiresAt: Long,
        val generation: Long,
        val slot: Int = 0
    )

    private var active: Access? = null
    private var nextGeneration = 0L

    @Synchronized
    fun activate(server: String, userId: Long, spaceId: Long, token: String, expiresAt: Long, slot: Int = 0) {
        require(userId > 0 && spaceId > 0 && token.isNotBlank() && expiresAt > System.currentTimeMillis())
        nextGeneration += 1
        active = Access(server, userId, spaceId, token, expiresAt, nextGeneration, slot)
    }

    @Synchronized
    fun current(): Access? = active?.takeIf { it.expiresAt > System.currentTimeMillis() }

    fun requireCurrent(): Access = current() ?: error("请先解锁秘界")

    /**
     * Data-class equality includes generation, so an Access from an earlier activate with the same
     * fields still compares unequal.
     */
    @Synchronized
    fun isCurrent(value: Access): Boolean = current() == value

    @Synchronized
    fun clear() {
        nextGeneration += 1
        active = null
    }
}
