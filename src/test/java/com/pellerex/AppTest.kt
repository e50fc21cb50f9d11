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
import java.util.UUID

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
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun MainActivity.nav() =
        (supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController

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

    companion object {
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            StubHost.start()
        }
    }
}
