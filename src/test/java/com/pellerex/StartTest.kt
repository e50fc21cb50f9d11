/*
 * Starts the app and waits until the first refresh finishes. It then prints the current
 * destination, the server URL and an indented tree of the visible views. Finally it checks that
 * the news screen is the start destination and that ApiClient points at the StubHost server.
 */
package com.pellerex

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pellerex.data.api.ApiClient
import com.pellerex.stubs.StubHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start (see README): opens the app on the stand-ins and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {
    @Test
    fun opensOnTheNewsScreenConnectedToTheServer() {
        val activity = launch()
        // The refresh indicator going idle marks the first news load as finished.
        waitFor("first load") { activity.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing.not() }
        fun describe(view: View, depth: Int): List<String> {
            // Invisible or gone views are skipped together with all their children.
            if (view.visibility != View.VISIBLE) return emptyList()
            // Ids that are not in the resources, such as generated ones, make the lookup throw;
            // such views print without a name.
            val name = if (view.id == View.NO_ID) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()
            val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" }.orEmpty()
            // For example, a TextView with id title at depth 1 prints as two spaces, then TextView
            // #title, then its quoted text.
            val line = "  ".repeat(depth) + view.javaClass.simpleName + (name?.let { " #$it" } ?: "") + text
            return listOf(line) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { describe(group.getChildAt(it), depth + 1) } } ?: emptyList())
        }
        println("Screen: ${activity.nav().currentDestination?.label ?: activity.nav().currentDestination}, server ${ApiClient.baseUrl}")
        println(describe(activity.findViewById(R.id.navHostFragment), 0).joinToString("\n"))
        assertEquals(R.id.newsFragment, activity.destination())
        assertEquals(StubHost.server.baseUrl, ApiClient.baseUrl)
    }
}
