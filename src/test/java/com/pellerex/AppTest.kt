package com.pellerex

import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import com.pellerex.data.api.ApiClient
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.data.repository.AuthRepository
import com.pellerex.data.repository.VaultRepository
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import com.pellerex.stubs.StubHost
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.pellerex.util.FileUtils
import java.security.MessageDigest
import java.util.UUID
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.shadows.ShadowDialog

/** Shared set-up: the stand-ins start before the app; each test leaves no session behind. */
abstract class AppTest {
    @After
    fun signOut() {
        AuthRepository().logout()
        VaultSession.clear()
        KekManager.clear()
    }

    val app: PellerexApplication get() = RuntimeEnvironment.getApplication() as PellerexApplication

    /** Runs the main looper until [done] holds, letting network threads answer in between. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The looper's clock keeps pace with the real one, so timed work (players, delays) runs.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun MainActivity.nav() =
        (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

    fun MainActivity.destination() = nav().currentDestination?.id

    fun MainActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    /** Registers a new account, keeps its session as the PIN screen does and, with a PIN, sets up and unlocks its vault. */
    fun signUp(pin: String? = null, password: String = "secret-pass") = runBlocking {
        val name = "user-" + UUID.randomUUID()
        val session = AuthRepository().register(name, password, StubHost.invitationCodes.first()).getOrThrow()
        AuthSessionStore.from(app).save(session)
        if (pin != null) {
            VaultRepository().initialize(password, pin)
            VaultRepository().unlock(session, pin)
        }
        check(ApiClient.accessToken == session.accessToken)
        session
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Unlocks a new account's vault and opens the dashboard, as the PIN screen does after unlock. */
    fun dashboard(): MainActivity = launch().also {
        signUp(pin = "135790")
        it.nav().navigate(R.id.vaultDashboardFragment)
        idle()
    }

    /** Puts a file into the unlocked space the way the upload screen sends it: init, chunks, complete. */
    fun upload(name: String, mime: String, bytes: ByteArray, folderId: Long? = null): Long = runBlocking {
        val kek = KekManager.getHex()
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        val body = mapOf("fileName" to name, "fileSize" to bytes.size.toLong(), "mimeType" to mime, "fileMd5" to md5, "folderId" to folderId)
        val task = ApiClient.authenticatedApi(ApiClient.accessToken!!).initUpload(body, kek).data!!
        val grant = ApiClient.authenticatedApi(ApiClient.accessToken!!, null, task.uploadToken)
        val size = FileUtils.chunkSizeFor(bytes.size.toLong()).toInt()
        for (index in 0 until task.totalChunks) {
            val chunk = bytes.copyOfRange(index * size, minOf(bytes.size, (index + 1) * size)).toRequestBody()
            grant.uploadChunk(task.taskId, index, MultipartBody.Part.createFormData("chunk", "chunk", chunk), kek)
        }
        grant.completeUpload(task.taskId, kek).data!!
    }

    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Waits for a dialog other than [previous] to show. */
    fun newDialog(previous: Dialog?): AlertDialog {
        waitFor("dialog") { ShadowDialog.getLatestDialog().let { it !== previous && it?.isShowing == true } }
        return dialog()
    }

    fun AlertDialog.items() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

    fun AlertDialog.choose(item: String) {
        val position = items().indexOf(item)
        listView.performItemClick(listView.adapter.getView(position, null, listView), position, 0)
        idle()
    }

    /** The text fields of a dialog, framework or AppCompat, in layout order. */
    fun Dialog.fields(): List<EditText> {
        fun collect(view: View): List<EditText> = when (view) {
            is EditText -> listOf(view)
            is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
            else -> emptyList()
        }
        return collect(window!!.decorView)
    }

    fun Dialog.field(): EditText = fields().first()

    fun AlertDialog.press(button: Int) {
        getButton(button).performClick()
        idle()
    }

    /** The grid cell of a RecyclerView whose label (file or folder name, news title) is [label]. */
    fun RecyclerView.cell(label: String): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { cell ->
        listOf(R.id.fileName, R.id.folderName, R.id.title).any { cell.findViewById<TextView>(it)?.text?.toString() == label }
    }

    fun RecyclerView.labels(): List<String> = (0 until childCount).map { getChildAt(it) }.map { cell ->
        listOf(R.id.fileName, R.id.folderName, R.id.title).firstNotNullOf { cell.findViewById<TextView>(it)?.text?.toString() }
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StubHost.start()
        }
    }
}
