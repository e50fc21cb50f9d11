/*
 * Checks vault-entry rules below the UI. It covers PinViewModel's lockout after wrong PINs and how
 * AuthFailure maps HTTP and IO errors. It also checks that malformed PINs are refused before any
 * request, and that storing or clearing the key ends the vault session and notifies listeners.
 */
package com.pellerex.ui.pin

import android.os.Looper
import com.pellerex.AppTest
import com.pellerex.data.api.AuthFailure
import com.pellerex.data.local.AppDatabase
import com.pellerex.data.repository.VaultRepository
import com.pellerex.security.KekManager
import com.pellerex.security.PinManager
import com.pellerex.security.VaultSession
import java.io.IOException
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class VaultEntryRulesTest : AppTest() {
    @Test
    fun pinViewModelLocksAfterThreeWrongPinsEvenAgainstTheRightOne() {
        // The PinManager is built with "123456" as the PIN it accepts.
        val model = PinViewModel(PinManager(AppDatabase.getInstance(app).pinLockDao(), "123456"))
        fun enter(pin: String): PinState {
            val before = model.state.value
            pin.forEach { model.onDigit(it.toString()) }
            // Waits for a state that is a new object and not Idle, so the previous verdict cannot
            // be mistaken for the new one.
            waitFor("verdict") { model.state.value.let { it !== before && it != PinState.Idle } }
            // The 2-second idle after each verdict lets delayed main-looper work run before the
            // next entry.
            return model.state.value!!.also { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) }
        }
        assertEquals(PinState.Success, enter("123456"))
        assertEquals(PinState.Error("密码错误"), enter("000000"))
        assertEquals(PinState.Error("密码错误"), enter("000001"))
        // The third wrong PIN in a row locks; 590,000 to 600,000 ms allows for up to 10 s already
        // elapsed from a 600,000 ms lock.
        val locked = enter("000002") as PinState.Locked
        assertTrue(locked.remainingMs in 590_000..600_000)
        // The right PIN is still refused while locked.
        assertTrue(enter("123456") is PinState.Locked)
    }

    @Test
    fun authFailureKeeps40401OnlyWith404() {
        fun http(status: Int, body: String) =
            HttpException(Response.error<Any>(status, body.toResponseBody()))
        // Code 40401 marks a missing account only when the status is 404.
        assertTrue(AuthFailure.from(http(404, """{"code":40401,"message":"账号不存在"}""")).accountMissing)
        // With status 400 the same body keeps the HTTP code and uses the body's message.
        AuthFailure.from(http(400, """{"code":40401,"message":"坏"}""")).let {
            assertEquals(400, it.code)
            assertEquals("坏", it.message)
        }
        // A body that is not JSON falls back to a generic message ending with the status.
        assertEquals("请求失败，请稍后重试（500）", AuthFailure.from(http(500, "not json")).message)
        // An IOException carries code 0.
        assertEquals(0, AuthFailure.from(IOException()).code)
    }

    @Test
    fun pinsAreCheckedBeforeAnyRequest() {
        // With "246810" given first and "" second, initialPin returns "246810".
        assertEquals("246810", PinSetup.initialPin("246810", "", "x"))
        assertEquals("PIN 必须为 6 位数字", runCatching { PinSetup.confirmedPin("12345a", "12345a") }.exceptionOrNull()?.message)
        // Not signed in: a PIN that reached the server would fail with its 401 instead.
        val refused = runCatching { runBlocking { VaultRepository().initialize("pass", "１２３４５６") } }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
    }

    @Test
    fun storingOrClearingTheKeyEndsTheVaultSessionAndTellsListeners() {
        // Counts listener calls: one from store and one from clear make 2.
        var told = 0
        val listener = { told++; Unit }
        KekManager.addInvalidationListener(listener)
        // A session is activated before each key change so the test can see that change end it.
        VaultSession.activate("http://h/", 1, 2, "t", System.currentTimeMillis() + 60_000)
        KekManager.store(byteArrayOf(1, 2))
        assertNull(VaultSession.current())
        VaultSession.activate("http://h/", 1, 2, "t", System.currentTimeMillis() + 60_000)
        KekManager.clear()
        KekManager.removeInvalidationListener(listener)
        assertNull(VaultSession.current())
        assertFalse(KekManager.isAvailable())
        assertEquals(2, told)
    }
}
