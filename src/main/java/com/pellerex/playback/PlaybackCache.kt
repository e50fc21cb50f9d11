/*
 * Builds decrypting readers for vault video playback and previews, each tied to a cache identity
 * made from server, user, file, size, a creation marker and space, and to a key derived from the
 * current KEK snapshot. `initialize` must run before the other methods, since `app` backs the
 * preferences, the cache directory and the session store. The disk cache is created lazily under
 * the object's lock, and each handout first drains a persisted queue of pending prefix removals.
 * Each reader carries a guard closure that rechecks the KEK, the vault session, the server and the
 * user.
 */
package com.pellerex.playback

import android.content.Context
import android.widget.Toast
import com.pellerex.data.api.ApiClient
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object PlaybackCache {
    private lateinit var app: Context
    private var disk: PlaybackDiskCache? = null
    /**
     * Pending prefixes live in private shared preferences, and commit() writes synchronously, so a
     * queued removal survives a process restart until it is drained.
     */
    private val removals by lazy {
        CacheRemovalQueue(
            read = {
                app.getSharedPreferences("playback-cleanup", Context.MODE_PRIVATE)
                    .getStringSet("pending", emptySet()).orEmpty().toSet()
            },
            save = {
                app.getSharedPreferences("playback-cleanup", Context.MODE_PRIVATE).edit()
                    .putStringSet("pending", it).commit()
            },
        )
    }
    // 磁盘缓存不可用时的空实现：不读也不写。
    private val unavailable = object : CipherBlockCache {
        override fun generation() = 0L
        override fun get(key: String) = null
        override fun put(key: String, bytes: ByteArray, generation: Long) = Unit
        override fun remove(key: String) = Unit
    }
    fun initialize(context: Context) { app = context.applicationContext }
    @Synchronized internal fun disk(): PlaybackDiskCache {
        // The instance is stored even if the drain below throws, so later calls retry the drain on
        // this same cache.
        val active = disk ?: PlaybackDiskCache(File(app.cacheDir, "encrypted-playback-v1")).also { disk = it }
        // 先补删排队中的前缀；仍有未完成的删除时不交出缓存。
        if (!removals.drain(active::removeFile)) throw IOException("Cache cleanup pending")
        return active
    }
    internal fun open(
        fileId: Long, size: Long, createdAt: String,
        access: VaultSession.Access = VaultSession.requireCurrent(),
    ): CachedVideoReader {
        // Size and createdAt both go into the cache identity, so a zero size or an empty timestamp
        // is rejected before any key is touched.
        if (size <= 0L || createdAt.isEmpty()) throw IOException("Missing video metadata")
        // Any snapshot failure becomes an IOException saying the vault is locked, so callers only
        // handle IOException.
        val snapshot = try { KekManager.snapshot() }
        catch (_: Exception) { throw IOException("请先解锁秘界") }
        // The nested finally blocks zero the snapshot key and the derived key on every exit,
        // including the normal return.
        try {
            val session = AuthSessionStore.from(app).read() ?: throw IOException("请先登录")
            val server = ApiClient.baseUrl
            val identity = VideoCacheIdentity(server, session.userId, fileId, size, createdAt, access.spaceId)
            val derived = VideoCacheCrypto.deriveKey(snapshot.key, identity.scope)
            try {
                val token = ApiClient.accessToken ?: throw IOException("请先登录")
                // X-KEK masks each byte to 0..255 and prints two lowercase hex digits, so byte -1
                // becomes "ff" and 10 becomes "0a".
                val headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "X-Vault-Token" to access.token,
                    "X-KEK" to snapshot.key.joinToString("") { "%02x".format(it.toInt() and 0xff) },
                )
                // The guard compares against the server and session user captured here, so a KEK
                // rotation, a base URL change or a new vault session makes later reads throw.
                val guard: () -> Unit = { if (
                    !KekManager.isCurrent(snapshot.generation) || ApiClient.baseUrl != server ||
                    access.server != server || access.userId != session.userId ||
                    !VaultSession.isCurrent(access)
                ) throw IOException("请先解锁秘界") }
                guard()
                // A cache that cannot be opened, including one with cleanup still pending, falls
                // back to the no-op cache instead of failing playback.
                return CachedVideoReader(identity, derived,
                    runCatching { disk() }.getOrElse { unavailable },
                    VideoRangeSource("${server}api/files/$fileId/stream", size, headers), guard)
            } finally { derived.fill(0) }
        } finally { snapshot.key.fill(0) }
    }

    /**
     * These call disk() directly, so pending cleanup reaches the caller as an IOException.
     */
    suspend fun bytesUsed(): Long = withContext(Dispatchers.IO) { disk().bytesUsed() }
    suspend fun clear() = withContext(Dispatchers.IO) { disk().clear() }
    internal fun openPreview(
        fileId: Long,
        size: Long,
        server: String,
        generation: Long,
        expectedOwner: Long? = null,
        access: VaultSession.Access = VaultSession.requireCurrent(),
    ): PreviewSession {
        // Unlike open, a snapshot failure propagates here unwrapped.
        val snapshot = KekManager.snapshot()
        try {
            val session = AuthSessionStore.from(app).read() ?: throw IOException("请先登录")
            // This guard also requires the snapshot generation to equal the caller's generation
            // and, when expectedOwner is given, the logged-in user to match it.
            val guard = { if ((snapshot.generation != generation || !KekManager.isCurrent(generation) ||
                !VaultSession.isCurrent(access) || access.server != server || access.userId != session.userId ||
                ApiClient.baseUrl != server) ||
                (expectedOwner != null && expectedOwner != session.userId)
            ) throw IOException("请先解锁秘界") }
            guard()
            // A fixed marker replaces createdAt, so the preview identity depends only on server,
            // user, file, size and space.
            val identity = VideoCacheIdentity(server, session.userId, fileId, size, "preview-v1", access.spaceId)
            val derived = VideoCacheCrypto.deriveKey(snapshot.key, identity.scope)
            try {
                val token = ApiClient.accessToken ?: throw IOException("请先登录")
                val headers = mapOf(
                    "Authorization" to "Bearer $token",
                    "X-Vault-Token" to access.token,
                    "X-KEK" to snapshot.key.joinToString("") { "%02x".format(it.toInt() and 0xff) },
                )
                return PreviewSession(
                    EncryptedPreviewCache(runCatching { disk() }.getOrElse { unavailable },
                        identity.prefix + "preview", derived, guard),
                    "${server}api/files/$fileId/stream", headers,
                )
            } finally { derived.fill(0) }
        } finally { snapshot.key.fill(0) }
    }

    /**
     * Returns null when it is not initialized, when there is no session or vault access, or when
     * the access belongs to another server or user; removeFile then does nothing.
     */
    fun currentFilePrefix(fileId: Long): String? {
        if (!::app.isInitialized) return null
        val session = AuthSessionStore.from(app).read() ?: return null
        val access = VaultSession.current() ?: return null
        if (access.server != ApiClient.baseUrl || access.userId != session.userId) return null
        return VideoCacheIdentity.filePrefix(ApiClient.baseUrl, session.userId, fileId, access.spaceId)
    }

    suspend fun removeFile(prefix: String?) {
        if (prefix == null) return
        val clean = withContext(Dispatchers.IO) {
            synchronized(this@PlaybackCache) {
                // The result is clean if the prefix was queued or the drain succeeded; a toast
                // appears only when both fail.
                val queued = removals.enqueue(prefix)
                val drained = runCatching { disk() }.isSuccess
                queued || drained
            }
        }
        // 既未能排队也未能立即清理时提示用户。
        if (!clean) withContext(Dispatchers.Main) {
            Toast.makeText(app, "文件已删除，本机缓存清理未完成", Toast.LENGTH_LONG).show()
        }
    }
}
