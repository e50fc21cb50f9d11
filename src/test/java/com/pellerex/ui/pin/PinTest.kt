/*
 * Drives the PIN screen through one MainActivity per test, built lazily from controller. The flows
 * covered are sign-in and registration dialogs, PIN setup, carrying over a PIN from old
 * preferences, keypad unlock, a second space, and locking on leaving the app or session expiry.
 * form() waits for the showing AlertDialog whose submit button has the given text. submit() fills
 * that dialog's fields in order and confirms. press() taps numpad keys by their digit text.
 */
package com.pellerex.ui.pin

import android.content.DialogInterface
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import android.app.AlertDialog
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import com.pellerex.AppTest
import com.pellerex.MainActivity
import com.pellerex.R
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import com.pellerex.stubs.StubHost
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PinTest : AppTest() {
    /**
     * Lazy, so the activity is built only on first use, after any signUp a test runs before it.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.get()

    private fun openPin() {
        activity.nav().navigate(R.id.action_newsFragment_to_pinFragment)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun status() = activity.findViewById<TextView>(R.id.statusText).text.toString()

    /** Waits for the form whose submit button reads [positive] and returns it. */
    private fun form(positive: String): AlertDialog {
        // Only a showing dialog with the expected button text passes, since earlier dialogs can
        // remain the latest until replaced.
        waitFor("form $positive") {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
                ?.getButton(DialogInterface.BUTTON_POSITIVE)?.text?.toString() == positive
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun AlertDialog.submit(vararg values: String) {
        // zip stops at the shorter list, so passing fewer values leaves the remaining fields as
        // they are, including prefilled ones.
        fields().zip(values).forEach { (field, value) -> field.setText(value) }
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun press(pin: String) {
        val pad = activity.findViewById<GridLayout>(R.id.numpad)
        pin.forEach { digit ->
            (0 until pad.childCount).map { pad.getChildAt(it) as Button }.first { it.text == digit.toString() }.performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun destination() = activity.destination()

    /** Opens the PIN screen of a signed-in account with a vault and waits for its keypad. */
    private fun keypad() {
        openPin()
        waitFor("keypad") { status() == "输入访问 PIN" }
    }

    private fun unlockWith(pin: String) {
        press(pin)
        waitFor("dashboard") { destination() == R.id.vaultDashboardFragment }
    }

    /**
     * An unknown user is offered registration. The session is refreshed each time the PIN screen
     * opens, and a rejected refresh token clears it and asks for sign-in again.
     */
    @Test
    fun signInRegistersUnknownUsersKeepsAndRefreshesTheSessionAndAsksAgainAfter401() {
        openPin()
        val login = form("登录")
        login.submit("", "")
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast())
        // A random username cannot exist yet, so the login leads to the registration form.
        login.submit("new-" + UUID.randomUUID(), "secret-pass")
        val registration = form("创建并登录")
        registration.submit("")
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast())
        // A valid invitation code completes registration and moves on to the setup form, whose
        // button reads "确认".
        registration.submit(StubHost.invitationCodes.first())
        form("确认")
        val first = AuthSessionStore.from(app).read()!!

        activity.nav().popBackStack(R.id.newsFragment, false)
        openPin()
        form("确认")
        val refreshed = AuthSessionStore.from(app).read()!!
        assertEquals(first.userId, refreshed.userId)
        // Reopening the PIN screen keeps the same user but replaces the refresh token.
        assertNotEquals(first.refreshToken, refreshed.refreshToken)

        // After the stored token is replaced with one the server refuses, reopening must show the
        // login form and leave no session stored.
        AuthSessionStore.from(app).save(refreshed.copy(refreshToken = "rejected"))
        activity.nav().popBackStack(R.id.newsFragment, false)
        openPin()
        form("登录")
        assertNull(AuthSessionStore.from(app).read())
    }

    @Test
    fun setUpRefusesMismatchedPinsThenTheKeypadUnlocks() {
        signUp()
        openPin()
        val setup = form("确认")
        // Fields are password, PIN and repeat. Mismatched PINs are refused with a toast and leave
        // the form open for a second try.
        setup.submit("secret-pass", "123456", "654321")
        assertEquals("两次 PIN 不一致", ShadowToast.getTextOfLatestToast())
        setup.submit("secret-pass", "123456", "123456")
        waitFor("keypad") { status() == "请输入 PIN 解锁" }
        unlockWith("123456")
    }

    @Test
    fun aPinKeptByTheOlderVersionIsCarriedOverAndRemoved() {
        signUp()
        // Writes a PIN under the key "pin" in the encrypted preferences file "vault_prefs_enc".
        val legacy = EncryptedSharedPreferences.create(
            "vault_prefs_enc", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC), app,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
        legacy.edit().putString("pin", "246810").commit()
        openPin()
        val setup = form("确认")
        // The setup form prefills both PIN fields with the old value, so only the password needs
        // to be typed.
        assertEquals(listOf("246810", "246810"), setup.fields().drop(1).map { it.text.toString() })
        setup.submit("secret-pass")
        waitFor("keypad") { status() == "请输入 PIN 解锁" }
        // After setup the old key is removed, and the carried-over PIN unlocks the vault.
        assertFalse(legacy.contains("pin"))
        unlockWith("246810")
    }

    @Test
    fun unlockRefusesAWrongPinWithTheServersMessageThenOpensTheDashboard() {
        signUp(pin = "111111")
        keypad()
        press("999999")
        // A wrong PIN shows the refusal in the status line and keeps the PIN screen.
        waitFor("refusal") { status() == "PIN 错误" }
        assertEquals(R.id.pinFragment, destination())
        unlockWith("111111")
        assertTrue(KekManager.isAvailable())
    }

    @Test
    fun holdingTheTitleCreatesASecondSpaceThatItsOwnPinUnlocks() {
        signUp(pin = "111111")
        val firstSpace = VaultSession.current()!!.spaceId
        keypad()
        val title = activity.findViewById<View>(R.id.pinTitle)
        // Sends only ACTION_DOWN, with no up, so the touch stays held. The 3-second idle lets the
        // long hold complete.
        title.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        form("验证").submit("secret-pass")
        form("创建").submit("222222", "222222")
        waitFor("created") { status() == "创建成功，请输入 PIN" }
        unlockWith("222222")
        // The new space is slot 1 and has a different space id from the first.
        assertEquals(1, VaultSession.current()!!.slot)
        assertNotEquals(firstSpace, VaultSession.current()!!.spaceId)
    }

    @Test
    fun leavingTheAppOrTheSessionExpiringLocksTheVault() {
        signUp(pin = "111111")
        keypad()
        unlockWith("111111")

        // Stopping the activity must drop the key; resuming shows the news screen, not the vault.
        controller.pause().stop()
        assertFalse(KekManager.isAvailable())
        controller.start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.newsFragment, destination())

        // Only the session created during this unlock gets a 1,000 ms lifetime. The finally block
        // restores 5 minutes even if the unlock fails.
        StubHost.server.vaultTtlMs = 1_000
        try {
            keypad()
            unlockWith("111111")
        } finally {
            StubHost.server.vaultTtlMs = 5 * 60_000L
        }
        // Real time passes beyond the 1,000 ms lifetime, then the main looper runs any delayed
        // work, which must return to news and drop the key.
        Thread.sleep(1_100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(R.id.newsFragment, destination())
        assertFalse(KekManager.isAvailable())
    }
}
