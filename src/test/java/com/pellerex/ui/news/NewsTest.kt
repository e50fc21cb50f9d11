/*
 * Tests the news side of the app. Feeds are written as files under StubHost.siteDir and set as the
 * default source through RssSourceRepository. The tests then check the list, refresh, article
 * view, source manager dialogs and the hidden trigger zone. Feed parsing and the source list's
 * fallbacks are tested directly, without the UI.
 */
package com.pellerex.ui.news

import android.content.DialogInterface
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pellerex.AppTest
import com.pellerex.MainActivity
import com.pellerex.R
import com.pellerex.data.api.ApiClient
import com.pellerex.data.repository.RssSourceRepository
import com.pellerex.stubs.StubHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NewsTest : AppTest() {
    /**
     * Builds a minimal RSS document: one item per title, each linking to siteUrl("<title>.html").
     * Titles are inserted unescaped, so they must hold no XML special characters.
     */
    private fun rss(vararg titles: String) = "<?xml version=\"1.0\"?><rss><channel><title>本地</title>" +
        titles.joinToString("") { "<item><title>$it</title><link>${StubHost.siteUrl("$it.html")}</link></item>" } +
        "</channel></rss>"

    /** Signs in and makes a feed served by the stand-in the default source. */
    private fun defaultFeed(name: String, vararg titles: String): File {
        // Signs up first, so the source is created and made default for a signed-in account.
        signUp()
        val file = File(StubHost.siteDir, name).apply { writeText(rss(*titles)) }
        runBlocking {
            val repository = RssSourceRepository(app)
            repository.setDefault(repository.createSource(StubHost.siteUrl(name), "本地").id)
        }
        return file
    }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.recyclerView)

    private fun MainActivity.titles() = list().labels()

    private fun MainActivity.pullToRefresh() {
        val layout = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // A swipe gesture is not simulated. Instead, the private mListener is read by reflection
        // and onRefresh is called directly.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Setting isRefreshing first matches the state a real pull would leave; the failed-refresh
        // check waits for it to go false.
        layout.isRefreshing = true
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun listsTheDefaultFeedRefreshesAndSurvivesABrokenFeed() {
        val feed = defaultFeed("list.xml", "第一条", "第二条")
        val activity = launch()
        waitFor("news") { activity.titles() == listOf("第一条", "第二条") }

        // Rewriting the served file changes what the next refresh fetches.
        feed.writeText(rss("第三条"))
        activity.pullToRefresh()
        waitFor("refresh") { activity.titles() == listOf("第三条") }

        // With the feed deleted, the refresh fails, but the list must keep the last good items.
        feed.delete()
        activity.pullToRefresh()
        waitFor("failed refresh to end") { !activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing }
        assertEquals(listOf("第三条"), activity.titles())
    }

    @Test
    fun tappingAnItemOpensItsPageAndBackReturns() {
        defaultFeed("read.xml", "文章")
        val activity = launch()
        waitFor("news") { activity.list().childCount == 1 }
        activity.list().getChildAt(0).performClick()
        waitFor("article") { activity.destination() == R.id.newsWebFragment }

        assertEquals("文章", activity.findViewById<TextView>(R.id.title).text.toString())
        // The article screen shows the item title and loads its link in the WebView.
        assertEquals(StubHost.siteUrl("文章.html"), shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        activity.findViewById<android.view.View>(R.id.backButton).performClick()
        waitFor("news again") { activity.destination() == R.id.newsFragment }
    }

    @Test
    fun sourceDialogAddsSetsDefaultAndDeletes() {
        defaultFeed("sources.xml", "甲")
        File(StubHost.siteDir, "other.xml").writeText(rss("乙"))
        val activity = launch()
        waitFor("news") { activity.titles() == listOf("甲") }
        fun openManager(): AlertDialog {
            // Dismisses any open dialog, then passes it to newDialog so the manager opened by this
            // click is the one returned.
            val previous = ShadowDialog.getLatestDialog()?.apply { dismiss() }
            activity.findViewById<android.view.View>(R.id.rssSourceButton).performClick()
            return newDialog(previous)
        }

        val manager = openManager()
        // The default source is listed with a "默认 · " prefix and its name.
        assertEquals(listOf("默认 · 本地"), manager.items())
        manager.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val add = dialog()
        // Confirming the add dialog with an empty address is refused with a toast.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("RSS 地址不能为空", ShadowToast.getTextOfLatestToast())

        manager.dismiss()
        openManager().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        dialog().apply {
            field().setText(StubHost.siteUrl("other.xml"))
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Adding is asynchronous, so the manager is reopened until it lists two sources.
        waitFor("added source") { openManager().items().size == 2 }

        // The added source has no name, so it is listed by its address. Choosing it opens a menu
        // with "设为默认" and "删除".
        openManager().choose(StubHost.siteUrl("other.xml"))
        idle()
        dialog().choose("设为默认")
        // Changing the default reloads the list from the new source's feed.
        waitFor("new default's feed") { activity.titles() == listOf("乙") }
        assertEquals(listOf("本地", "默认 · " + StubHost.siteUrl("other.xml")), openManager().items())

        openManager().choose("本地")
        idle()
        dialog().choose("删除")
        waitFor("deleted source") { openManager().items() == listOf("默认 · " + StubHost.siteUrl("other.xml")) }
    }

    @Test
    fun fiveQuickTapsOnTheTriggerZoneOpenThePinScreen() {
        val activity = launch()
        val zone = activity.findViewById<android.view.View>(R.id.triggerZone)
        // Four taps leave the news screen in place; the fifth in quick succession opens the PIN
        // screen.
        repeat(4) { zone.performClick() }
        idle()
        assertEquals(R.id.newsFragment, activity.destination())
        zone.performClick()
        idle()
        assertEquals(R.id.pinFragment, activity.destination())
    }

    @Test
    fun feedParsingReadsRssAndAtomAndRejectsBrokenXml() {
        // The Atom case covers a title padded with spaces, which must be trimmed, and an entry
        // without a link, which must be dropped.
        val atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>站</title>" +
            "<entry><title> 原子 </title><link href=\"https://a.example/1\"/></entry>" +
            "<entry><title>无链接</title></entry></feed>"
        val rssItems = NewsViewModel.parseFeed(rss("条目"), "源")
        assertEquals(listOf("条目"), rssItems.map { it.title })
        assertEquals(StubHost.siteUrl("条目.html"), rssItems.single().link)
        assertEquals(listOf("原子" to "https://a.example/1"), NewsViewModel.parseFeed(atom, "源").map { it.title to it.link })
        // Malformed XML makes parseFeed throw instead of returning a partial list.
        assertTrue(runCatching { NewsViewModel.parseFeed("<rss><channel><item><title>坏</item></channel></rss>", "源") }.isFailure)
    }

    @Test
    fun sourcesFallBackToTheCacheThenToTheBuiltInDefaults() = runBlocking {
        val repository = RssSourceRepository(app)
        // With no one signed in, the list is the built-in defaults.
        assertEquals(RssSourceRepository.DEFAULT_SOURCES, repository.listSources())
        signUp()
        repository.createSource(StubHost.siteUrl("cached.xml"), "缓存")
        // Once the token is cleared, the list falls back to the source cached when it was created.
        ApiClient.clearToken()
        assertEquals(listOf("缓存"), repository.listSources().map { it.name })
    }
}
