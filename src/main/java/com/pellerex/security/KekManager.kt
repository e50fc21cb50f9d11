package com.pellerex.security

import java.util.concurrent.CopyOnWriteArraySet

/**
 * 密钥加密密钥 (KEK / envelope key) 的统一内存管理器。
 *
 * 线程安全：读写 KEK 的操作都在 @Synchronized 临界区内执行。
 *
 * 安全语义：
 *   - 使用 byte[] 而非 String，便于主动擦除
 *   - clear() 覆写底层数组后解绑，尽最大可能擦除密钥痕迹
 *   - get() 返回拷贝，防止调用方持有后 KEK 被清除仍继续使用
 */
object KekManager {

    /** 当前活跃的 KEK 字节数组。 */
    @Volatile private var kek: ByteArray? = null
    /**
     * Bumped on every store and clear, so a Snapshot whose generation no longer passes isCurrent
     * is stale even if the key bytes are unchanged.
     */
    @Volatile private var generation = 0L
    private val invalidationListeners = CopyOnWriteArraySet<() -> Unit>()

    fun addInvalidationListener(listener: () -> Unit) {
        invalidationListeners.add(listener)
    }

    fun removeInvalidationListener(listener: () -> Unit) {
        invalidationListeners.remove(listener)
    }

    private fun notifyInvalidated() {
        // runCatching keeps one throwing listener from skipping the rest or aborting store/clear;
        // listeners run while the lock is held.
        invalidationListeners.forEach { listener -> runCatching { listener() } }
    }

    data class Snapshot(val generation: Long, val key: ByteArray)

    /**
     * Generation and key are read under one lock, so they always belong together.
     */
    @Synchronized
    fun snapshot(): Snapshot = Snapshot(generation, get())

    @Synchronized
    fun isCurrent(version: Long): Boolean = kek != null && generation == version

    fun currentGeneration(): Long = generation

    /**
     * 存储 KEK，同时使当前秘界会话失效。
     * @param key KEK 明文字节，内部保存的是其副本。
     */
    @Synchronized
    fun store(key: ByteArray) {
        // The vault session is dropped first, so it never outlives the key it was unlocked under.
        VaultSession.clear()
        generation += 1
        // Wiping the old array cannot touch caller data, because get and snapshot only hand out
        // copies.
        kek?.fill(0)
        kek = key.copyOf()
        notifyInvalidated()
    }

    /**
     * 获取当前 KEK 的安全拷贝。调用方使用完毕后应擦除返回的数组。
     * @throws IllegalStateException 如果 KEK 未初始化（用户尚未登录）
     */
    @Synchronized
    fun get(): ByteArray =
        kek?.copyOf() ?: throw IllegalStateException("KEK not initialized — please log in")

    /**
     * 获取十六进制编码的 KEK 副本。
     * @throws IllegalStateException 如果 KEK 未初始化
     */
    fun getHex(): String = get().joinToString("") { "%02x".format(it) }

    /** 检查 KEK 是否已就绪 */
    fun isAvailable(): Boolean = kek != null

    /** 擦除 KEK */
    @Synchronized
    fun clear() {
        VaultSession.clear()
        generation += 1
        kek?.fill(0)
        kek = null
        notifyInvalidated()
    }
}
