/*
 * Saves and restores one AuthSession as five SharedPreferences entries. from() backs these entries
 * with EncryptedSharedPreferences, so both names and values are encrypted with a keystore master
 * key. save and clear each batch their changes in one editor committed with apply(), which writes
 * to disk asynchronously.
 */
package com.pellerex.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class AuthSessionStore(
    private val prefs: SharedPreferences
) {
    fun save(session: AuthSession) {
        // A null pbkdf2SaltHex makes putString remove that key, so read() later returns a null
        // salt.
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putLong(KEY_USER_ID, session.userId)
            .putString(KEY_SALT_HEX, session.pbkdf2SaltHex)
            .putString(KEY_KEK_HEX, session.kekHex)
            .apply()
    }

    /**
     * Returns null unless the access token, refresh token and KEK are all present; a missing user
     * id reads as 0 and a missing salt as null.
     */
    fun read(): AuthSession? {
        val access = prefs.getString(KEY_ACCESS_TOKEN, null) ?: return null
        val refresh = prefs.getString(KEY_REFRESH_TOKEN, null) ?: return null
        val kek = prefs.getString(KEY_KEK_HEX, null) ?: return null
        return AuthSession(
            accessToken = access,
            refreshToken = refresh,
            userId = prefs.getLong(KEY_USER_ID, 0L),
            pbkdf2SaltHex = prefs.getString(KEY_SALT_HEX, null),
            kekHex = kek
        )
    }

    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_SALT_HEX)
            .remove(KEY_KEK_HEX)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "vault_prefs_enc"
        private const val KEY_ACCESS_TOKEN = "auth_access_token"
        private const val KEY_REFRESH_TOKEN = "auth_refresh_token"
        private const val KEY_USER_ID = "auth_user_id"
        private const val KEY_SALT_HEX = "auth_pbkdf2_salt_hex"
        private const val KEY_KEK_HEX = "auth_kek_hex"

        /**
         * Key names use deterministic AES256_SIV so the same name always maps to the same stored
         * entry, while values use AES256_GCM.
         */
        fun from(context: Context): AuthSessionStore {
            val key = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            val prefs = EncryptedSharedPreferences.create(
                PREFS_NAME,
                key,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            return AuthSessionStore(prefs)
        }
    }
}
