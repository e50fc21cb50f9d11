/*
 * Drives the vault's file screens end to end under Robolectric. Files are uploaded through shared
 * helpers, then each test clicks views in the dashboard, file browser, viewers, text reader or
 * settings and waits on the main looper for expected text, labels or destinations. Private
 * extension helpers on MainActivity find grids, open cells by label, and catch the dialog a click
 * opens by handing newDialog the dialog that was latest before the click. Each test starts from
 * dashboard(). Several tests read state back through files() to check what the repository stored,
 * not only what the screen shows.
 */
package com.pellerex.ui.files

import android.content.DialogInterface.BUTTON_POSITIVE
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.pellerex.AppTest
import com.pellerex.MainActivity
import com.pellerex.R
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.data.repository.FileRepository
import com.pellerex.playback.PlaybackCache
import com.pellerex.security.VaultSession
import com.pellerex.ui.viewer.TextPageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.Charset
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class VaultFilesTest : AppTest() {
    /**
     * Blocks on the repository so assertions and waitFor lambdas can compare the screen with the
     * stored list, across all folders.
     */
    private fun files() = runBlocking { FileRepository().listAllFiles() }

    private fun MainActivity.grid(id: Int = R.id.recyclerView) = findViewById<RecyclerView>(id)

    /**
     * Builds a real 8×8 ARGB_8888 bitmap compressed to PNG, so uploaded "images" decode as images;
     * PNG compression ignores the quality argument.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** An image that came from the server, not a placeholder resource. */
    private fun ImageView.showsLoadedImage() = drawable?.let { org.robolectric.Shadows.shadowOf(it).createdFromResId <= 0 } == true

    /**
     * Waits for the cell first because the grid fills asynchronously, and a missing cell would
     * fail the `!!` on the click. The idle afterwards lets navigation settle before callers check
     * the destination.
     */
    private fun MainActivity.open(label: String, grid: Int = R.id.recyclerView) {
        waitFor(label) { grid(grid).cell(label) != null }
        grid(grid).cell(label)!!.performClick()
        idle()
    }

    private fun MainActivity.actions(label: String): androidx.appcompat.app.AlertDialog {
        waitFor(label) { grid().cell(label) != null }
        // Records the dialog that was latest before the long click so newDialog can tell the
        // action menu apart from any earlier dialog still reported as latest.
        val previous = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        grid().cell(label)!!.performLongClick()
        return newDialog(previous)
    }

    /**
     * Fills the name field and confirms; callers pass the dialog that was latest before the action
     * that opened the prompt.
     */
    private fun MainActivity.nameDialog(previous: android.app.Dialog?, name: String) =
        newDialog(previous).apply { field().setText(name); press(BUTTON_POSITIVE) }

    /** Leaves the screen for another and comes back to it, so its view is made anew. */
    private fun MainActivity.awayAndBack() {
        nav().navigate(R.id.settingsFragment)
        idle()
        nav().popBackStack()
        idle()
    }

    /**
     * Checks the dashboard's file count, its two shortcut buttons, confirmed deletion from the
     * recent grid, and the error bar when a file vanishes mid-delete.
     */
    @Test
    fun dashboardCountsFilesOpensScreensAndDeletesAfterConfirmation() {
        val activity = dashboard()
        upload("a.png", "image/png", png())
        upload("b.bin", "application/octet-stream", byteArrayOf(1, 2, 3))
        // Navigates to the dashboard again so it reloads after the uploads made outside the UI;
        // the count text must match exactly, here two files.
        activity.nav().navigate(R.id.vaultDashboardFragment)
        waitFor("count") { activity.findViewById<TextView>(R.id.storageText).text == "共 2 个文件" }

        activity.tap(R.id.btnFiles)
        assertEquals(R.id.fileListFragment, activity.destination())
        // Each pop returns to the dashboard, so the next tap reaches the dashboard's own button.
        activity.nav().popBackStack(); idle()
        activity.tap(R.id.btnUpload)
        assertEquals(R.id.uploadFragment, activity.destination())
        activity.nav().popBackStack(); idle()

        waitFor("grid") { activity.grid(R.id.recentFiles).cell("b.bin") != null }
        // A long press in the recent grid asks for confirmation; after confirming, both the count
        // and the repository must show only a.png.
        activity.grid(R.id.recentFiles).cell("b.bin")!!.performLongClick()
        dialog().press(BUTTON_POSITIVE)
        waitFor("one file") { activity.findViewById<TextView>(R.id.storageText).text == "共 1 个文件" }
        assertEquals(listOf("a.png"), files().map { it.name })

        // Deleting a file that is already gone fails: the bar offers a refresh.
        val gone = upload("c.bin", "application/octet-stream", byteArrayOf(4))
        activity.nav().navigate(R.id.vaultDashboardFragment)
        waitFor("grid") { activity.grid(R.id.recentFiles).cell("c.bin") != null }
        activity.grid(R.id.recentFiles).cell("c.bin")!!.performLongClick()
        // The file is removed behind the UI after the confirmation opens but before it is
        // accepted, so the delete fails and the snackbar's action must read "刷新".
        runBlocking { FileRepository().deleteFile(gone) }
        dialog().press(BUTTON_POSITIVE)
        waitFor("error bar") { activity.findViewById<View>(com.google.android.material.R.id.snackbar_action) != null }
        assertEquals("刷新", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).text.toString())
    }

    @Test
    fun fileBrowserCreatesRenamesMovesAndDeletes() {
        val activity = dashboard()
        upload("note.txt", "text/plain", "你好".toByteArray())
        upload("old.bin", "application/octet-stream", byteArrayOf(9))
        activity.tap(R.id.btnFiles)

        var previous = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.fabNewFolder).performClick()
        // A blank name must create nothing: the later label list holds only A and B.
        activity.nameDialog(previous, "  ")
        previous = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.fabNewFolder).performClick()
        activity.nameDialog(previous, "A")
        previous = org.robolectric.shadows.ShadowDialog.getLatestDialog()
        activity.findViewById<View>(R.id.fabNewFolder).performClick()
        activity.nameDialog(previous, "B")
        // Folders sort ahead of files, giving A, B, note.txt, old.bin.
        waitFor("folders first") { activity.grid().labels() == listOf("A", "B", "note.txt", "old.bin") }

        // Renaming to a single space must be refused with a toast and leave the name unchanged.
        activity.actions("note.txt").choose("重命名")
        activity.nameDialog(null, " ")
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast())
        activity.actions("note.txt").choose("重命名")
        activity.nameDialog(null, "renamed.txt")
        activity.actions("B").choose("重命名")
        activity.nameDialog(null, "C")
        waitFor("renamed") { activity.grid().labels() == listOf("A", "C", "renamed.txt", "old.bin") }

        // For folder C the move list offers only A. For a root-level file it offers root, A and A
        // / C. Targets appear as full paths from "根目录".
        activity.actions("C").choose("移动到…")
        newDialog(null).apply { assertEquals(listOf("根目录 / A"), items()) }.choose("根目录 / A")
        activity.actions("renamed.txt").choose("移动到…")
        newDialog(null).apply { assertEquals(listOf("根目录", "根目录 / A", "根目录 / A / C"), items()) }.choose("根目录 / A / C")
        activity.actions("old.bin").choose("删除")
        dialog().press(BUTTON_POSITIVE)
        // After C moves into A, renamed.txt into A / C and old.bin is deleted, only A is left at
        // the top level.
        waitFor("top level") { activity.grid().labels() == listOf("A") }

        activity.open("A")
        activity.open("C")
        waitFor("moved file") { activity.grid().labels() == listOf("renamed.txt") }
        // The repository still holds the moved file under its new name.
        assertEquals(listOf("renamed.txt"), files().map { it.name })
    }

    @Test
    fun fileBrowserOpensTextVideoAndImageWithThumbnailsAndDuration() {
        val activity = dashboard()
        // Seeded random bytes make the 300,000-byte video the same on every run.
        val video = ByteArray(300_000).also(Random(1)::nextBytes)
        val videoId = upload("clip.mp4", "video/mp4", video)
        upload("pic.png", "image/png", png())
        upload("doc.txt", "text/plain", "文本".toByteArray())
        // The preview an upload warms: one frame and the duration, kept encrypted in the cache.
        val local = File(app.cacheDir, "clip.mp4").apply { writeBytes(video) }
        // 65,000 ms is 65 s, which the grid must show as 01:05.
        ShadowMediaMetadataRetriever.addMetadata(local.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000")
        ShadowMediaMetadataRetriever.addScaledFrame(
            org.robolectric.shadows.util.DataSource.toDataSource(local.absolutePath), -1, 320, 320,
            Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888),
        )
        runBlocking {
            // warm needs the saved session's user id and the current vault server. The `!!` on
            // both relies on dashboard() having signed in and unlocked the vault.
            VideoPreviewWork.warm(local, videoId, AuthSessionStore.from(app).read()!!.userId, VaultSession.current()!!.server)
        }

        activity.tap(R.id.btnFiles)
        waitFor("duration") { activity.grid().cell("clip.mp4")?.findViewById<TextView>(R.id.videoDuration)?.text == "01:05" }
        waitFor("thumbnails") {
            listOf("clip.mp4", "pic.png").all { activity.grid().cell(it)!!.findViewById<ImageView>(R.id.thumbnail).showsLoadedImage() }
        }
        // A text file gets no loaded thumbnail, only the resource placeholder.
        assertFalse(activity.grid().cell("doc.txt")!!.findViewById<ImageView>(R.id.thumbnail).showsLoadedImage())
        // Each file type routes to its own viewer: text reader, video player, image viewer.
        activity.open("doc.txt")
        assertEquals(R.id.textReaderFragment, activity.destination())
        activity.nav().popBackStack(); idle()
        activity.open("clip.mp4")
        assertEquals(R.id.videoPlayerFragment, activity.destination())
        activity.nav().popBackStack(); idle()
        activity.open("pic.png")
        assertEquals(R.id.imageViewerFragment, activity.destination())
    }

    @Test
    fun imageViewerShowsTheImageAndSavesTheRotation() {
        val activity = dashboard()
        upload("pic.png", "image/png", png())
        activity.nav().navigate(R.id.vaultDashboardFragment)
        // Opens the image from the dashboard's recent grid instead of the browser.
        activity.open("pic.png", R.id.recentFiles)
        waitFor("image") { activity.findViewById<ImageView>(R.id.imageView).showsLoadedImage() }
        activity.findViewById<View>(R.id.rotateButton).performClick()
        waitFor("rotation shown") { activity.findViewById<ImageView>(R.id.imageView).rotation == 90f }
        // One tap on rotate both turns the view by 90° and saves 90 to the stored file.
        assertEquals(90, files().single().rotationDegrees)
        activity.awayAndBack()
        // After the view is rebuilt, the rotation comes back from the saved value.
        assertEquals(90f, activity.findViewById<ImageView>(R.id.imageView).rotation)
    }

    @Test
    fun videoPlayerStreamsThroughTheBlockCacheAndSavesTheRotation() {
        val activity = dashboard()
        // The cache is emptied first, so any bytes used afterwards must come from this playback.
        runBlocking { PlaybackCache.clear() }
        upload("clip.mp4", "video/mp4", ByteArray(100_000).also(Random(2)::nextBytes))
        activity.nav().navigate(R.id.vaultDashboardFragment)
        activity.open("clip.mp4", R.id.recentFiles)
        assertEquals(R.id.videoPlayerFragment, activity.destination())
        waitFor("cached blocks") { runBlocking { PlaybackCache.bytesUsed() } > 0 }
        activity.findViewById<View>(R.id.rotateButton).performClick()
        waitFor("rotation saved") { files().single().rotationDegrees == 90 }
        // Rotation is applied to the player's video surface view, so that is the view measured
        // before and after leaving the screen.
        fun surface() = activity.findViewById<PlayerView>(R.id.playerView).videoSurfaceView!!
        waitFor("rotation shown") { surface().rotation == 90f }
        activity.awayAndBack()
        assertEquals(90f, surface().rotation)
    }

    @Test
    fun textReaderShowsUtf8AndGb18030PageByPage() {
        val activity = dashboard()
        // 400 numbered lines make the text longer than one page.
        val long = (1..400).joinToString("\n") { "第 $it 行" }
        upload("long.txt", "text/plain", long.toByteArray())
        // GB18030 bytes check that the reader decodes a non-UTF-8 file, not just UTF-8.
        upload("gb.txt", "text/plain", "简体中文内容".toByteArray(Charset.forName("GB18030")))
        activity.tap(R.id.btnFiles)
        // The reader builds its views in code: name, encodings, page, status.
        fun reader() = (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment)
            .childFragmentManager.primaryNavigationFragment!!.requireView() as LinearLayout
        activity.open("long.txt")
        val root = reader()
        val status = root.getChildAt(3) as TextView
        val page = root.getChildAt(2) as TextPageView
        // Waits until paging has finished, when the status shows "1 / N" with N greater than 1.
        waitFor("pages") { status.text.matches(Regex("1 / \\d+")) && status.text.toString() != "1 / 1" }
        // Sends one down and one up event at mid-height, so equal x values make a tap and
        // different x values make a swipe.
        fun touch(fromX: Float, toX: Float) {
            val y = page.height / 2f
            page.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, fromX, y, 0))
            page.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0))
            idle()
        }
        // A right-to-left swipe moves forward to page 2.
        touch(page.width * 0.9f, page.width * 0.1f)
        assertTrue(status.text.startsWith("2 / "))
        // A tap on the right edge moves forward to page 3.
        touch(page.width * 0.9f, page.width * 0.9f)
        assertTrue(status.text.startsWith("3 / "))
        // A tap on the left edge moves back to page 2.
        touch(page.width * 0.1f, page.width * 0.1f)
        assertTrue(status.text.startsWith("2 / "))

        activity.nav().popBackStack(); idle()
        activity.open("gb.txt")
        val gbRoot = reader()
        waitFor("gb text") { (gbRoot.getChildAt(3) as TextView).text == "1 / 1" }
        // Reads the private `page` Layout by reflection to compare the decoded text itself, since
        // a single page reads "1 / 1".
        val layout = TextPageView::class.java.getDeclaredField("page").apply { isAccessible = true }
            .get(gbRoot.getChildAt(2)) as android.text.Layout
        assertEquals("简体中文内容", layout.text.toString())
    }

    @Test
    fun settingsShowsAndClearsTheCacheThenLogsOut() {
        val activity = dashboard()
        // Stores 1,048,576 bytes in the playback disk cache under the current generation, so the
        // usage line shows a non-zero MB figure.
        PlaybackCache.disk().put("probe", ByteArray(1_048_576), PlaybackCache.disk().generation())
        activity.tap(R.id.toolbar)
        assertEquals(R.id.settingsFragment, activity.destination())
        // The regex requires a leading non-zero digit, so "0.0 MB" does not pass as usage.
        waitFor("usage") { activity.findViewById<TextView>(R.id.cacheUsage).text.toString().matches(Regex("[1-9]\\d*\\.\\d MB / 1 GB")) }
        activity.tap(R.id.btnClearCache)
        dialog().press(BUTTON_POSITIVE)
        waitFor("cleared") { activity.findViewById<TextView>(R.id.cacheUsage).text == "0.0 MB / 1 GB" }
        // Logging out returns to the news screen and clears the saved session.
        activity.tap(R.id.btnLogout)
        assertEquals(R.id.newsFragment, activity.destination())
        assertNull(AuthSessionStore.from(app).read())
    }
}
