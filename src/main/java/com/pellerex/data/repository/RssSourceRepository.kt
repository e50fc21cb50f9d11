/*
 * Loads RSS sources from the ApiClient service and keeps a copy as a JSON string in private
 * SharedPreferences. listSources tries the server first and saves what it gets; on any failure it
 * reads the cached copy, then falls back to DEFAULT_SOURCES. The create, set-default and delete
 * calls throw on a non-200 response. Once the call succeeds, each re-fetches the list into the
 * cache.
 */
package com.pellerex.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.pellerex.data.api.ApiClient
import com.pellerex.data.model.RssSource
import org.json.JSONArray
import org.json.JSONObject

class RssSourceRepository(context: Context) : RssSourceDataSource {
    /**
     * Taking applicationContext keeps the repository from holding a shorter-lived Activity
     * context.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // On any failure, fall back to the cached list, then to the built-in defaults.
    override suspend fun listSources(): List<RssSource> = runCatching {
        val response = ApiClient.api.listRssSources()
        // Throwing here lets getOrElse treat a non-200 code like a network error.
        if (response.code != 200) throw IllegalStateException(response.message)
        val sources = response.data ?: emptyList()
        // An empty server list is replaced by the four defaults, and those defaults are cached
        // too.
        val result = sources.ifEmpty { DEFAULT_SOURCES }
        saveCachedSources(result)
        result
    }.getOrElse { readCachedSources().ifEmpty { DEFAULT_SOURCES } }

    override suspend fun createSource(url: String, name: String?): RssSource {
        val response = ApiClient.api.createRssSource(mapOf("url" to url, "name" to name))
        if (response.code != 200 || response.data == null) {
            throw IllegalStateException(response.message)
        }
        // Runs only after a successful create, and the created source comes from this response
        // rather than the refreshed list.
        refreshCache()
        return response.data
    }

    override suspend fun setDefault(sourceId: Long) {
        val response = ApiClient.api.setDefaultRssSource(sourceId)
        if (response.code != 200) throw IllegalStateException(response.message)
        refreshCache()
    }

    override suspend fun deleteSource(sourceId: Long) {
        val response = ApiClient.api.deleteRssSource(sourceId)
        if (response.code != 200) throw IllegalStateException(response.message)
        refreshCache()
    }

    // Best effort: errors while refreshing the cache are ignored.
    private suspend fun refreshCache() {
        runCatching {
            val response = ApiClient.api.listRssSources()
            // An empty list is cached as "[]" with no defaults; listSources still falls back to
            // DEFAULT_SOURCES when it reads that cache.
            if (response.code == 200) saveCachedSources(response.data ?: emptyList())
        }
    }

    private fun saveCachedSources(sources: List<RssSource>) {
        val array = JSONArray()
        sources.forEach { source ->
            array.put(
                JSONObject()
                    .put("id", source.id)
                    .put("name", source.name)
                    .put("url", source.url)
                    .put("defaultSource", source.defaultSource)
                    .put("enabled", source.enabled)
            )
        }
        // apply() writes asynchronously, so the call returns before the data is on disk.
        prefs.edit().putString(KEY_SOURCES, array.toString()).apply()
    }

    private fun readCachedSources(): List<RssSource> {
        val raw = prefs.getString(KEY_SOURCES, null) ?: return emptyList()
        // Malformed JSON yields an empty list instead of an exception.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                // Missing fields become id 0 and an empty name or url, and enabled defaults to
                // true; entries whose url is blank are dropped by the filter below.
                RssSource(
                    id = item.optLong("id"),
                    name = item.optString("name"),
                    url = item.optString("url"),
                    defaultSource = item.optBoolean("defaultSource"),
                    enabled = item.optBoolean("enabled", true)
                )
            }.filter { it.url.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    companion object {
        private const val PREFS_NAME = "news_rss_sources"
        private const val KEY_SOURCES = "sources"
        /**
         * All defaults have id 0, and only the first is marked as the default source.
         */
        val DEFAULT_SOURCES = listOf(
            RssSource(id = 0, name = "36氪", url = "https://36kr.com/feed", defaultSource = true),
            RssSource(id = 0, name = "极客公园", url = "https://www.geekpark.net/rss"),
            RssSource(id = 0, name = "虎嗅", url = "https://www.huxiu.com/rss/0.rss"),
            RssSource(id = 0, name = "爱范儿", url = "https://www.ifanr.com/feed")
        )
    }
}
