package com.pellerex.security

import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2 密钥派生工具。
 *
 * 使用 PBKDF2WithHmacSHA256 将用户密码派生为 256 位 KEK。
 */
object Pbkdf2Helper {
    private const val KEY_LENGTH_BITS = 256
    /**
     * Changing this yields a different key for the same password and salt.
     */
    const val DEFAULT_ITERATIONS = 310_000

    private const val SALT_LENGTH = 32

    /** 生成 32 字节的随机盐值。 */
    fun generateSalt(): ByteArray {
        val salt = ByteArray(SALT_LENGTH)
        // The same salt must be kept to derive the same KEK again.
        SecureRandom().nextBytes(salt)
        return salt
    }

    /**
     * 从密码和盐派生 KEK（envelope key）。
     * @param password 用户原始密码
     * @param salt 随机盐，与密码共同作用防止彩虹表攻击
     * @param iterations PBKDF2 迭代次数，默认 DEFAULT_ITERATIONS
     * @return 32 字节的 KEK（256 bit）
     */
    fun deriveKek(password: String, salt: ByteArray, iterations: Int = DEFAULT_ITERATIONS): ByteArray {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val spec = PBEKeySpec(
            password.toCharArray(),
            salt,
            iterations,
            KEY_LENGTH_BITS
        )
        try {
            // Returns 32 bytes (256 bits); the caller owns this array and should wipe it.
            return factory.generateSecret(spec).encoded
        } finally {
            // 派生完成后清除 spec 内的密码副本
            spec.clearPassword()
        }
    }
}
