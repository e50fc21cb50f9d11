/*
 * Holds one signed-in user's tokens, user id, optional PBKDF2 salt and KEK hex.
 */
package com.pellerex.data.local

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val userId: Long,
    val pbkdf2SaltHex: String?,
    val kekHex: String
)
