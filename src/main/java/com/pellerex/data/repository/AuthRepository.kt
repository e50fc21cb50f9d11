/*
 * Turns login, registration and token refresh responses into AuthSession values and keeps
 * ApiClient's access token in step with them. Login and register share authenticate, which checks
 * the response, decodes the hex salt, derives a key from the password with Pbkdf2Helper and stores
 * it hex-encoded in the session. Refresh reinstalls the stored access token before calling the
 * server, then copies the new tokens into the session. Logout and a successful authenticate both
 * pause uploads and clear KekManager.
 */
package com.pellerex.data.repository

import com.pellerex.data.api.ApiClient
import com.pellerex.data.api.AuthFailure
import com.pellerex.data.api.LoginResponse
import com.pellerex.data.local.AuthSession
import com.pellerex.data.model.ApiResponse
import com.pellerex.security.KekManager
import com.pellerex.security.Pbkdf2Helper
import com.pellerex.ui.upload.UploadRuntime

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

class AuthRepository {

    suspend fun login(username: String, password: String): Result<AuthSession> {
        return authenticate(password) {
            ApiClient.api.login(mapOf("username" to username, "password" to password))
        }
    }

    suspend fun register(username: String, password: String, invitationCode: String): Result<AuthSession> {
        return authenticate(password) {
            ApiClient.api.register(
                mapOf("username" to username, "password" to password, "invitationCode" to invitationCode)
            )
        }
    }

    private suspend fun authenticate(
        password: String,
        request: suspend () -> ApiResponse<LoginResponse>,
    ): Result<AuthSession> {
        return try {
            val response = request()
            // Checks for cancellation once the request returns, so a cancelled caller neither
            // derives a key nor installs a token.
            coroutineContext.ensureActive()
            // A non-200 code and missing data both throw AuthFailure, which the generic catch
            // below turns into a failed Result.
            if (response.code != 200 || response.data == null) {
                throw AuthFailure(response.code, response.message)
            }
            val data = response.data
            // A missing salt throws here and ends as a failed Result; a present one such as "0aff"
            // decodes to the bytes 10 and -1.
            val saltHex = data.pbkdf2SaltHex ?: error("缺少 salt")
            // The salt arrives hex-encoded; decode it to raw bytes for key derivation
            val salt = saltHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            val kek = Pbkdf2Helper.deriveKek(password, salt)
            ApiClient.setAccessToken(data.accessToken)
            // Each successful sign-in pauses uploads and clears KekManager, just as logout does.
            UploadRuntime.pauseForLogout()
            KekManager.clear()
            // The derived key bytes are zeroed once their hex copy is in the session.
            Result.success(
                AuthSession(
                    accessToken = data.accessToken,
                    refreshToken = data.refreshToken,
                    userId = data.userId,
                    pbkdf2SaltHex = saltHex,
                    kekHex = kek.toHex(),
                ).also { kek.fill(0) }
            )
        } catch (e: CancellationException) {
            // Rethrown so the catch below cannot turn cancellation into a failed Result.
            throw e
        } catch (e: Exception) {
            Result.failure(AuthFailure.from(e))
        }
    }

    /**
     * Installs the stored access token first so the refresh call carries it, and any throw becomes
     * a failed Result. The salt falls back to the session's own when the response has none, and
     * kekHex is kept unchanged.
     */
    suspend fun refresh(session: AuthSession): Result<AuthSession> = runCatching {
        restoreSession(session)
        val response = ApiClient.api.refresh(mapOf("refreshToken" to session.refreshToken))
        coroutineContext.ensureActive()
        if (response.code != 200 || response.data == null) {
            throw AuthFailure(response.code, response.message)
        }
        val data = response.data
        ApiClient.setAccessToken(data.accessToken)
        session.copy(
            accessToken = data.accessToken,
            refreshToken = data.refreshToken,
            userId = data.userId,
            pbkdf2SaltHex = data.pbkdf2SaltHex ?: session.pbkdf2SaltHex,
        )
    }

    fun restoreSession(session: AuthSession) {
        ApiClient.setAccessToken(session.accessToken)
    }

    /**
     * After pausing uploads and clearing the key, the token is dropped from ApiClient.
     */
    fun logout() {
        UploadRuntime.pauseForLogout()
        KekManager.clear()
        ApiClient.clearToken()
    }

    /**
     * Writes two lowercase hex digits per byte, so the byte -1 gives "ff".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
}
