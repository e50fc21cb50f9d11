/*
 * Login reply with both tokens, the user id and a nullable salt.
 */
package com.pellerex.data.api

data class LoginResponse(
    val accessToken: String,
    val refreshToken: String,
    val userId: Long,
    val pbkdf2SaltHex: String?
)
