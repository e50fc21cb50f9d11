/*
 * Turns any throwable from an API call into an AuthFailure with a numeric code and a user-facing
 * message. Existing AuthFailures pass through. HTTP errors take their message from a JSON error
 * body when one parses. Any other error gets code 0 and a connection-failure message.
 */
package com.pellerex.data.api

import com.google.gson.Gson
import retrofit2.HttpException

class AuthFailure(
    val code: Int,
    message: String,
) : Exception(message) {
    val accountMissing: Boolean
        get() = code == 40401

    companion object {
        fun from(error: Throwable): AuthFailure = when (error) {
            is AuthFailure -> error
            is HttpException -> {
                // A missing, empty or malformed body yields null instead of throwing.
                val body = runCatching {
                    Gson().fromJson(
                        error.response()?.errorBody()?.string(),
                        ErrorBody::class.java
                    )
                }.getOrNull()
                val rawServerCode = body?.code
                val code = when {
                    // The body code is kept only for a 404 carrying 40401, which accountMissing
                    // tests. A 404 with body code 40402 becomes 404, and a 500 stays 500.
                    error.code() == 404 && rawServerCode == 40401 -> 40401
                    else -> error.code()
                }
                AuthFailure(
                    code,
                    body?.message ?: "请求失败，请稍后重试（${error.code()}）"
                )
            }
            else -> AuthFailure(0, "连接失败，请检查网络后重试")
        }

        private data class ErrorBody(
            val code: Int?,
            val message: String?,
        )
    }
}
