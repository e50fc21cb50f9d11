/*
 * Loads one RSS or Atom feed into LiveData for display. loadNews picks a source, downloads it on
 * the IO dispatcher with a shared OkHttp client, and parses it with parseFeed back on the main
 * thread. The loading flag is set before the coroutine starts and cleared in finally whatever the
 * outcome. When there is no usable source, the list is left unchanged.
 */
package com.pellerex.ui.news

import android.util.Xml
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellerex.data.repository.RssSourceDataSource
import java.io.StringReader
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.xmlpull.v1.XmlPullParser

class NewsViewModel(private val sources: RssSourceDataSource) : ViewModel() {
    private val _news = MutableLiveData<List<NewsItem>>(emptyList())
    val news: LiveData<List<NewsItem>> = _news

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    /**
     * Loads the default source's feed. Without force, a list already loaded is kept.
     */
    fun loadNews(force: Boolean = false) {
        // A null or empty list counts as not yet loaded, so after a failed or empty first load a
        // call without force tries again.
        if (!force && _news.value.orEmpty().isNotEmpty()) return
        _loading.value = true
        viewModelScope.launch {
            try {
                val list = sources.listSources()
                // The default flag is checked across all sources first. Only when no source is
                // marked default is the first enabled one used.
                val source = list.firstOrNull { it.defaultSource } ?: list.firstOrNull { it.enabled }
                if (source != null) {
                    val xml = withContext(Dispatchers.IO) { fetch(source.url) }
                    _news.value = parseFeed(xml, source.name)
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling viewModelScope ends the coroutine instead of being
                // swallowed by the general catch below.
                throw e
            } catch (e: Exception) {
                // A feed that cannot be fetched or read keeps the list as it was.
            } finally {
                _loading.value = false
            }
        }
    }

    private fun fetch(url: String): String {
        val request = Request.Builder().url(url).build()
        CLIENT.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code}")
            // A missing body becomes an empty string instead of null.
            return response.body?.string().orEmpty()
        }
    }

    companion object {
        /**
         * One client shared by every instance, with a 15 second connect timeout and a 20 second
         * read timeout.
         */
        private val CLIENT = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()

        /**
         * Reads RSS 2.0 `item` and Atom `entry` elements (title and link); entries without a link
         * are dropped. Malformed XML throws.
         */
        fun parseFeed(xml: String, source: String): List<NewsItem> {
            val parser = Xml.newPullParser()
            // With namespace processing off, names are compared as written. A prefixed tag such as
            // atom:link does not match "link" and is skipped.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            parser.setInput(StringReader(xml))
            val items = mutableListOf<NewsItem>()
            var inEntry = false
            var title = ""
            var link = ""
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                when (parser.eventType) {
                    // Starting an item or entry clears title and link, so fields never carry over
                    // from one entry to the next. The channel's own title and link fall outside
                    // any entry and are ignored.
                    XmlPullParser.START_TAG -> when (parser.name) {
                        "item", "entry" -> { inEntry = true; title = ""; link = "" }
                        "title" -> if (inEntry) title = parser.nextText().trim()
                        "link" -> if (inEntry) {
                            val href = parser.getAttributeValue(null, "href")
                            if (href != null) {
                                // For Atom links, an href is taken if none is held yet, or if rel
                                // is missing or "alternate". For example, rel="enclosure" href="a"
                                // followed by rel="alternate" href="b" gives "b".
                                if (link.isEmpty() || parser.getAttributeValue(null, "rel") in listOf(null, "alternate")) link = href
                            } else {
                                // An RSS link carries its URL as element text, which is trimmed.
                                link = parser.nextText().trim()
                            }
                        }
                    }
                    XmlPullParser.END_TAG -> if (parser.name == "item" || parser.name == "entry") {
                        // An entry with no title uses its link as the title.
                        if (link.isNotEmpty()) items += NewsItem(title.ifEmpty { link }, link, source)
                        inEntry = false
                    }
                }
            }
            return items
        }
    }
}
