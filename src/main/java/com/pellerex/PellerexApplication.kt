package com.pellerex

import android.app.Application
import com.bumptech.glide.Glide
import com.pellerex.data.api.ApiBaseUrl
import com.pellerex.data.api.ApiClient
import com.pellerex.playback.PlaybackCache
import com.pellerex.ui.files.VaultImage
import com.pellerex.ui.files.VaultImageLoader
import com.pellerex.ui.files.VideoThumbnail
import com.pellerex.ui.files.VideoThumbnailLoader
import java.io.InputStream

/**
 * Connects the app before any screen needs it: the API client on the base URL of the
 * "pellerex.api.baseUrl" system property (else BuildConfig.API_BASE_URL), the playback cache, and
 * the Glide loaders of vault images and video thumbnails.
 */
class PellerexApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ApiClient.init(ApiBaseUrl.normalize(System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.API_BASE_URL))
        PlaybackCache.initialize(this)
        Glide.get(this).registry
            .prepend(VaultImage::class.java, InputStream::class.java, VaultImageLoader.Factory())
            .prepend(VideoThumbnail::class.java, InputStream::class.java, VideoThumbnailLoader.Factory())
    }

    companion object {
        const val BASE_URL_PROPERTY = "pellerex.api.baseUrl"
    }
}
