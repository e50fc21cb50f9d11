/*
 * Drives the save-to-device flow from end to end: the long-press menu, the warning dialog, the
 * notification permission, and the document picker answered through PickedFiles. FileExportService
 * is then run by hand. The three tests cover a successful save, cancelling one save while a second
 * is refused, and locking the vault while the picker is open. Outcomes are read from the snackbar,
 * from toasts and from the target file.
 */
package com.pellerex.ui.export

import android.Manifest
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pellerex.AppTest
import com.pellerex.MainActivity
import com.pellerex.R
import com.pellerex.security.KekManager
import com.pellerex.ui.upload.PickedFiles
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportTest : AppTest() {
    /**
     * Seeded, so the 300,000 random bytes are the same on every run.
     */
    private val bytes = ByteArray(300_000).also(Random(7)::nextBytes)

    /**
     * Returns the activity that dashboard opens, with two files uploaded and PickedFiles
     * registered under its authority so that picker URIs resolve to files.
     */
    private fun MainActivity.browser() = dashboard().also {
        upload("secret.bin", "application/octet-stream", bytes)
        upload("other.bin", "application/octet-stream", byteArrayOf(1))
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
    }

    /** Long-presses [name], picks "保存到本地" and confirms the warning. */
    private fun MainActivity.saveToLocal(name: String) {
        val grid = findViewById<RecyclerView>(R.id.recyclerView)
        waitFor(name) { grid.cell(name) != null }
        // Remembered so the wait below picks up the menu this long-press opens, not an older
        // dialog.
        val before = ShadowDialog.getLatestDialog()
        grid.cell(name)!!.performLongClick()
        newDialog(before).choose("保存到本地")
    }

    /** Answers the document picker with a new place content://picked/<name>. */
    private fun MainActivity.choosePlace(name: String): File {
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // Every test saves secret.bin through this helper, so the suggested title is fixed.
        assertEquals("secret.bin", request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // The target starts with other content. A full match later shows it was overwritten, and a
        // missing file shows it was deleted.
        val target = File(app.cacheDir, name).apply { writeText("partial") }
        PickedFiles.files[name] = target
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://${PickedFiles.AUTHORITY}/$name")))
        idle()
        return target
    }

    private fun runService() {
        val intent = shadowOf(app).nextStartedService
        assertEquals(FileExportService::class.java.name, intent.component!!.className)
        // Robolectric only records started services, so the recorded intent is replayed into a
        // created service with start id 1.
        Robolectric.buildService(FileExportService::class.java, intent).create().startCommand(0, 1)
    }

    private fun MainActivity.bar() = findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    @Test
    fun savesTheFileToTheChosenPlaceAfterThePermissionRequest() {
        val activity = launch().browser()
        activity.tap(R.id.btnFiles)
        activity.saveToLocal("secret.bin")
        dialog().press(BUTTON_POSITIVE)
        val asked = shadowOf(activity).lastRequestedPermission
        // Confirming the warning asks for POST_NOTIFICATIONS first; the grant result is delivered
        // before the picker is answered.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        val target = activity.choosePlace("saved.bin")
        runService()
        // Polls until the success snackbar appears; the file must then hold every uploaded byte.
        waitFor("saved") { activity.bar() == "已保存到所选位置" }
        assertArrayEquals(bytes, target.readBytes())
    }

    @Test
    fun cancelRemovesThePartialFileAndASecondExportWaits() {
        val activity = launch().browser()
        // Granted up front, so no permission request interrupts this flow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.tap(R.id.btnFiles)
        activity.saveToLocal("secret.bin")
        dialog().press(BUTTON_POSITIVE)
        val target = activity.choosePlace("cancelled.bin")
        // The progress snackbar shows before the service has run.
        waitFor("bar") { activity.bar() == "正在保存" }

        activity.saveToLocal("other.bin")
        // A second save while one is pending is refused with a toast.
        assertEquals("请等待当前保存完成或取消后重试", ShadowToast.getTextOfLatestToast())

        // The snackbar action cancels the pending save. The service then runs and must report the
        // cancellation and delete the partial target.
        activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        runService()
        waitFor("cancelled") { activity.bar() == "保存已取消" }
        assertFalse(target.exists())
    }

    @Test
    fun lockingWhileThePickerIsOpenDiscardsThePlace() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get().browser()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.tap(R.id.btnFiles)
        activity.saveToLocal("secret.bin")
        dialog().press(BUTTON_POSITIVE)
        // The activity is stopped and the key cleared before the picker answers, so the chosen
        // place arrives while the vault is locked.
        controller.pause().stop()
        KekManager.clear()
        val target = activity.choosePlace("locked.bin")
        controller.start().resume()
        // After resume the place is discarded: the pre-written file is deleted and a locked-space
        // toast is shown.
        waitFor("discarded") { !target.exists() }
        assertEquals("空间已锁定，请重新解锁后保存", ShadowToast.getTextOfLatestToast())
    }
}
