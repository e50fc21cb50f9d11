/*
 * Holds the shared Retrofit API and the login bearer token, and builds short-lived clients for
 * calls that need vault or upload headers. init must run before api is read. It rebuilds the
 * shared instance for the given base URL, and switching to a different URL first pauses uploads,
 * clears keys and drops the token. The shared interceptor reads accessToken on each request, so
 * setAccessToken and clearToken take effect without a rebuild. Neither client follows redirects.
 */
package com.pellerex.data.api

import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import com.pellerex.ui.upload.UploadRuntime
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    @Volatile
    private var _api: PellerexApi? = null
    /**
     * Throws until init has run at least once.
     */
    val api: PellerexApi
        get() = _api ?: throw IllegalStateException("ApiClient not initialized — call ApiClient.init() first")

    @Volatile var accessToken: String? = null
        private set
    @Volatile var baseUrl: String = "http://10.0.2.2:8080/"
        private set

    fun init(url: String) {
        // The comparison runs before the assignment, so re-initialising with the same URL keeps
        // the token and keys.
        if (baseUrl != url) {
            UploadRuntime.pauseForLogout()
            KekManager.clear()
            accessToken = null
        }
        baseUrl = url
        _api = buildApi()
    }

    fun setAccessToken(token: String) {
        accessToken = token
    }

    fun clearToken() {
        accessToken = null
    }

    // Creates a one-off API instance carrying an explicit Bearer token plus optional vault and upload tokens
    fun authenticatedApi(
        token: String,
        vaultToken: String? = VaultSession.current()?.token,
        uploadToken: String? = null
    ): PellerexApi {
        // The vaultToken default is read from VaultSession at call time, and a null token leaves
        // its header off. Each call builds a fresh client against whatever baseUrl holds at that
        // moment.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .apply { vaultToken?.let { header("X-Vault-Token", it) } }
                    .apply { uploadToken?.let { header("X-Upload-Token", it) } }
                    .build()
                chain.proceed(request)
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PellerexApi::class.java)
    }

    private fun buildApi(): PellerexApi {
        val logging = HttpLoggingInterceptor().apply {
            // The logging interceptor is attached at level NONE, so nothing is logged.
            level = HttpLoggingInterceptor.Level.NONE
        }

        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(logging)
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().apply {
                    // The header is set only when a token exists, and header() replaces any
                    // Authorization header already on the request.
                    accessToken?.let { header("Authorization", "Bearer $it") }
                }.build()
                chain.proceed(request)
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PellerexApi::class.java)
    }
}
