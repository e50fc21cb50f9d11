/*
 * Wraps the vault endpoints of PellerexApi and sends every response through checked, so any code
 * other than 200 surfaces as AuthFailure. Calls that take a PIN check it locally first, so a
 * malformed PIN never reaches the network. Only unlock changes shared state: it writes KekManager
 * and VaultSession together under the KekManager lock.
 */
package com.pellerex.data.repository

import com.pellerex.data.api.ApiClient
import com.pellerex.data.api.AuthFailure
import com.pellerex.data.api.PellerexApi
import com.pellerex.data.api.VaultStatus
import com.pellerex.data.api.VaultUnlock
import com.pellerex.data.local.AuthSession
import com.pellerex.data.model.ApiResponse
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

class VaultRepository(private val api: PellerexApi = ApiClient.api) {
    /**
     * A 200 response whose data is null throws IllegalStateException rather than defaulting to
     * false.
     */
    suspend fun initialized(): Boolean = checked(api.vaultStatus()).data?.initialized ?: throw IllegalStateException("服务响应不完整")

    suspend fun initialize(password: String, pin: String) {
        requirePin(pin)
        checked(api.initializeVault(mapOf("password" to password, "pin" to pin)))
    }

    suspend fun verifyPassword(password: String) {
        checked(api.verifyVaultPassword(mapOf("password" to password)))
    }

    suspend fun createSecond(password: String, pin: String) {
        requirePin(pin)
        checked(api.createSecondVault(mapOf("password" to password, "pin" to pin)))
    }

    /**
     * 解锁 Vault，成功后在 KekManager 锁内更新 Vault KEK 和 VaultSession。
     *
     * 请求在锁外完成，随后在短锁内验证 base URL、访问令牌和 KEK generation 仍然一致；
     * 若在请求期间发生变化，抛 CancellationException 而不写入会话。
     */
    suspend fun unlock(session: AuthSession, pin: String) {
        requirePin(pin)
        // 在请求之前记录 base URL 与当前 KEK generation
        val expectedBase = ApiClient.baseUrl
        val expectedGeneration = KekManager.currentGeneration()
        val unlocked = checked(api.unlockVault(mapOf("pin" to pin))).data ?: throw IllegalStateException("服务响应不完整")
        // If the coroutine was cancelled during the request, this throws before the lock is taken,
        // so no session is written.
        coroutineContext.ensureActive()

        synchronized(KekManager) {
            // base URL、令牌或 generation 变化，视为会话已被替换
            if (expectedBase != ApiClient.baseUrl || ApiClient.accessToken != session.accessToken || expectedGeneration != KekManager.currentGeneration()) {
                throw CancellationException("会话已变化")
            }
            // Decodes pairs of hex characters into bytes. For example, "0aff" becomes 0x0A and
            // 0xFF. A non-hex pair throws before store, so nothing needs clearing.
            val kek = session.kekHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            try {
                KekManager.store(kek)
                VaultSession.activate(expectedBase, session.userId, unlocked.spaceId, unlocked.token, unlocked.expiresAt, unlocked.slot)
            } catch (error: Exception) {
                // Clearing keeps a stored KEK from outliving a failed VaultSession activation.
                KekManager.clear()
                throw error
            } finally {
                // Zeroes this local copy on both success and failure.
                kek.fill(0)
            }
        }
    }

    private fun requirePin(pin: String) {
        // The explicit '0'..'9' range accepts only ASCII digits. "12345a" and full-width digits
        // fail with IllegalArgumentException.
        require(pin.length == 6 && pin.all { it in '0'..'9' }) { "PIN 必须为 6 位数字" }
    }

    private fun <T> checked(response: ApiResponse<T>): ApiResponse<T> {
        // Only exactly 200 passes, and the same response object is returned.
        if (response.code != 200) throw AuthFailure(response.code, response.message)
        return response
    }
}
