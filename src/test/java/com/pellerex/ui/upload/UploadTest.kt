/*
 * Drives the upload screen end to end under Robolectric. The file browser opens the upload screen,
 * `PickedFiles` answers the picker, and the upload goes to the app's server. One test covers a
 * failed video compression that falls back to a chunked upload of the original, followed by a
 * warmed playback preview. Another covers a pause on leaving the screen, with the task resumable
 * after unlocking again. A third covers the foreground notification's cancel action. Each test
 * also checks that the `upload-work` workspaces and `upload-tasks` checkpoints under
 * `noBackupFilesDir` end up empty.
 */
package com.pellerex.ui.upload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import com.pellerex.AppTest
import com.pellerex.MainActivity
import com.pellerex.R
import android.media.MediaMetadataRetriever
import com.pellerex.data.api.ApiClient
import com.pellerex.data.local.AppDatabase
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.playback.PlaybackCache
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import com.pellerex.data.repository.FileRepository
import com.pellerex.data.repository.VaultRepository
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UploadTest : AppTest() {
    private fun files() = runBlocking { FileRepository().listAllFiles() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the upload screen from the file browser and answers the picker with a new file. */
    private fun MainActivity.pick(name: String, size: Int) {
        // Registers the provider under its authority so the content URI given below resolves.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // The content is seeded with its size, so every run picks the same bytes. The tests later
        // find the app's copy under a workspace's `source` folder.
        PickedFiles.files[name] = File(app.cacheDir, name).apply { writeBytes(ByteArray(size).also(Random(size)::nextBytes)) }
        if (destination() != R.id.fileListFragment) tap(R.id.btnFiles)
        tap(R.id.fabUpload)
        assertEquals(R.id.uploadFragment, destination())
        tap(R.id.btnSelectFile)
        // The picker launch is only recorded, not run. The test checks it is `ACTION_GET_CONTENT`
        // and answers with the `PickedFiles` URI.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://${PickedFiles.AUTHORITY}/$name")))
        idle()
    }

    /**
     * Each `upload-work` entry is one workspace, and each `upload-tasks` entry is one checkpoint.
     */
    private fun workspaces() = File(app.noBackupFilesDir, "upload-work").listFiles().orEmpty().toList()
    private fun checkpoints() = File(app.noBackupFilesDir, "upload-tasks").listFiles().orEmpty().toList()

    @Test
    fun aVideoWhoseCompressionFailsUploadsTheOriginalInChunks() {
        val activity = dashboard()
        activity.pick("clip.mp4", 200_000)
        waitFor("choice") { activity.text(R.id.fileName) == "clip.mp4" }
        activity.tap(R.id.btnUpload)
        // Compression is expected to fail on this first try, after which the button switches to
        // its upload-original label.
        waitFor("compression failure") { activity.text(R.id.progressText).startsWith("压缩失败：") }
        assertEquals("上传原文件", activity.text(R.id.btnUpload))
        val copy = workspaces().single().resolve("source/clip.mp4")
        // Duration metadata is registered for the workspace copy before the second tap. The 7000
        // ms later shows up as the cached preview's duration.
        ShadowMediaMetadataRetriever.addMetadata(copy.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "7000")
        activity.tap(R.id.btnUpload)
        var sawChunks = false
        waitFor("upload") {
            // `sawChunks` latches on the first poll that shows "n / 20" chunk progress, because
            // once the upload finishes the screen moves to the file list and that text is gone.
            sawChunks = sawChunks || activity.destination() == R.id.uploadFragment &&
                activity.text(R.id.progressText).startsWith("正在上传 ") && activity.text(R.id.progressText).contains(" / 20 块")
            activity.destination() == R.id.fileListFragment
        }
        assertTrue(sawChunks)
        waitFor("listed") { files().any { it.name == "clip.mp4" && it.size == 200_000L } }
        val id = files().single { it.name == "clip.mp4" }.id
        val preview = PlaybackCache.openPreview(id, 200_000L, ApiClient.baseUrl, KekManager.currentGeneration(), access = VaultSession.current()!!)
        waitFor("warmed preview") { preview.cache.read()?.durationMs == 7000L }
        preview.close()
        // The workspace must be removed once the upload and the preview are done.
        assertTrue(workspaces().isEmpty())
    }

    @Test
    fun pauseKeepsTheTaskAndResumeAfterUnlockFinishesIt() {
        val activity = dashboard()
        val session = AuthSessionStore.from(app).read()!!
        activity.pick("big.bin", 2_000_000)
        // The pattern matches chunk counts 3 to 19, so some chunks are stored but not all 20.
        waitFor("some chunks") { Regex("正在上传 ([3-9]|1\\d) / 20 块").containsMatchIn(activity.text(R.id.progressText)) }
        // Robolectric only records the started service. The test checks that it is
        // `UploadService`.
        val service = shadowOf(app).nextStartedService
        assertEquals(UploadService::class.java.name, service.component!!.className)

        // Leaving the upload screen for the news screen must pause the active task and keep
        // exactly one checkpoint.
        activity.nav().popBackStack(R.id.newsFragment, false)
        idle()
        assertTrue(UploadRuntime.active!!.state.value is UploadState.Paused)
        assertEquals(1, checkpoints().size)
        val source = workspaces().single().resolve("source/big.bin")
        val row = runBlocking { AppDatabase.getInstance(app).localUploadTaskDao().getByPath(source.absolutePath) }!!
        // The database row must already hold a server task id and at least three comma-separated
        // chunk indices.
        assertTrue(row.serverTaskId != null && row.uploadedChunks.split(',').size >= 3)

        // Unlocks again with the session read before the pick, then returns to the dashboard to
        // resume.
        runBlocking { VaultRepository().unlock(session, "135790") }
        activity.nav().navigate(R.id.vaultDashboardFragment)
        idle()
        activity.tap(R.id.btnUpload)
        // Tapping upload now offers to continue the stored task rather than starting anew.
        waitFor("resume offered") { activity.text(R.id.btnUpload) == "继续上传" }
        assertTrue(activity.findViewById<Button>(R.id.btnUpload).isShown)
        activity.tap(R.id.btnUpload)
        waitFor("finished") { files().any { it.name == "big.bin" && it.size == 2_000_000L } }
        // Finishing must clear both the checkpoint and the workspace.
        waitFor("clean") { checkpoints().isEmpty() && workspaces().isEmpty() }
    }

    @Test
    fun theNotificationCancelActionStopsTheUploadAndRemovesItsFiles() {
        val activity = dashboard()
        activity.pick("cancel.bin", 2_000_000)
        waitFor("uploading") { activity.text(R.id.progressText).startsWith("正在上传 ") }
        // Builds the service from the intent the app started and delivers that start command,
        // since Robolectric does not run started services by itself.
        val controller = Robolectric.buildService(UploadService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor("notification") { shadowOf(controller.get()).lastForegroundNotification != null }
        // The notification must carry exactly one action. The intent saved in its `PendingIntent`
        // is delivered as a second start command.
        val action = shadowOf(controller.get()).lastForegroundNotification.actions.single()
        assertEquals("取消", action.title)
        controller.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        waitFor("cancelled") { UploadRuntime.active!!.state.value == UploadState.Idle }
        // Cancelling must also remove local files, and the server must not list the file.
        assertTrue(checkpoints().isEmpty() && workspaces().isEmpty())
        assertFalse(files().any { it.name == "cancel.bin" })
    }
}
