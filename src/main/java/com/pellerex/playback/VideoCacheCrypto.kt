/*
 * Derives per-scope keys from a key-encryption key with HMAC-SHA256 and seals cache blocks with
 * AES-GCM under them. encrypt and decrypt must receive the same derived key and block key string,
 * because the block key is authenticated data and any mismatch makes decryption fail.
 */
package com.pellerex.playback

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object VideoCacheCrypto {
    private val random = SecureRandom()

    fun deriveKey(kek: ByteArray, scope: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(kek, "HmacSHA256"))
            // The NUL separator keeps the fixed label apart from the scope text.
            doFinal("pellerex-playback-cache-v1\u0000$scope".toByteArray())
        }

    // Output is the 12-byte nonce followed by ciphertext and tag; the block key is bound as AAD.
    fun encrypt(key: ByteArray, blockKey: String, plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(blockKey.toByteArray())
        }
        return nonce + cipher.doFinal(plain)
    }

    @Throws(GeneralSecurityException::class)
    fun decrypt(key: ByteArray, blockKey: String, encrypted: ByteArray): ByteArray {
        // 28 bytes is the 12-byte nonce plus the 16-byte tag, the smallest valid output for an
        // empty plaintext.
        if (encrypted.size < 28) throw GeneralSecurityException("Invalid cache block")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, encrypted, 0, 12))
            updateAAD(blockKey.toByteArray())
        }
        return cipher.doFinal(encrypted, 12, encrypted.size - 12)
    }
}
