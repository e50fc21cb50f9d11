/*
 * Hosts the navigation graph and keeps protected vault screens from staying visible once the key
 * or the vault session is gone. Lifecycle callbacks, a destination listener, a main-thread expiry
 * timer and a KekManager invalidation listener all lead into ensureVaultUnlocked. When a protected
 * page is showing without both an available key and a current session, it pops back to the news
 * screen. Keys are cleared and upload credentials locked when the user leaves or the activity
 * stops, unless childActivityPending is set; onResume resets that flag. onDestroy removes the
 * listener and every pending timer callback.
 */
package com.pellerex

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.pellerex.databinding.ActivityMainBinding
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import com.pellerex.ui.upload.UploadRuntime

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var navController: NavController
    private val expiryHandler = Handler(Looper.getMainLooper())
    var childActivityPending: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps the window contents out of screenshots and the recent-apps preview.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SECURE
        )

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val navHostFragment = supportFragmentManager
            .findFragmentById(R.id.navHostFragment) as NavHostFragment
        navController = navHostFragment.navController

        // Reaching the news screen while a key or session is still live is treated as a logout:
        // uploads are paused and keys cleared. Every navigation also re-arms the expiry timer.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.newsFragment &&
                (KekManager.isAvailable() || VaultSession.current() != null)
            ) {
                UploadRuntime.pauseForLogout()
                KekManager.clear()
            }
            scheduleExpiry()
        }
        // The same lambda instance is stored in onVaultInvalidated so that onDestroy can remove
        // it.
        KekManager.addInvalidationListener(onVaultInvalidated)
    }

    override fun onResume() {
        super.onResume()
        // Coming back to this activity ends the exemption given to a child activity, so a later
        // leave or stop clears keys again.
        childActivityPending = false
    }

    override fun onStart() {
        super.onStart()
        ensureVaultUnlocked()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // expireVault skips navigation while state is saved, so this check catches a session that
        // expired in the meantime.
        ensureVaultUnlocked()
        scheduleExpiry()
    }

    /** Returns whether a protected vault page may remain visible. */
    fun ensureVaultUnlocked(): Boolean {
        val protectedPages = setOf(
            R.id.vaultDashboardFragment,
            R.id.fileListFragment,
            R.id.uploadFragment,
            R.id.videoPlayerFragment,
            R.id.imageViewerFragment,
            R.id.textReaderFragment,
            R.id.settingsFragment
        )
        // A protected page needs both an available key and a current session; if either is
        // missing, keys are cleared and the stack is popped back to the news screen, which stays
        // on the stack. Unprotected pages, or no current destination, return true.
        return if (
            navController.currentDestination?.id in protectedPages &&
            (!KekManager.isAvailable() || VaultSession.current() == null)
        ) {
            KekManager.clear()
            navController.popBackStack(R.id.newsFragment, false)
            false
        } else {
            true
        }
    }

    private fun scheduleExpiry() {
        // Only one expiry callback is pending at a time. With no session nothing is scheduled. The
        // delay is clamped to 1 ms, so a session whose expiresAt lies 5 s in the past fires on the
        // next loop pass.
        expiryHandler.removeCallbacks(expireVault)
        VaultSession.current()?.let { session ->
            expiryHandler.postDelayed(
                expireVault, (session.expiresAt - System.currentTimeMillis()).coerceAtLeast(1))
        }
    }

    private val expireVault = Runnable {
        // The timer acts only if no session is current when it fires.
        if (VaultSession.current() == null) {
            // Keys are cleared even when the navigation below has to be skipped.
            KekManager.clear()
            UploadRuntime.lockUiCredentials()
            // Fragment transactions are not allowed after state is saved, so navigation waits for
            // onResumeFragments.
            if (!supportFragmentManager.isStateSaved) {
                ensureVaultUnlocked()
            }
        }
    }

    private val onVaultInvalidated: () -> Unit = {
        expiryHandler.post {
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                !supportFragmentManager.isStateSaved
            ) {
                ensureVaultUnlocked()
            }
        }
    }

    override fun onDestroy() {
        KekManager.removeInvalidationListener(onVaultInvalidated)
        expiryHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // A pending child activity launched from here is exempt from the clearing.
        if (!childActivityPending) {
            KekManager.clear()
            UploadRuntime.lockUiCredentials()
        }
    }

    @Suppress("DEPRECATION")
    override fun onStop() {
        // Configuration changes such as rotation keep the keys; a real stop without a pending
        // child activity clears them.
        if (!isChangingConfigurations && !childActivityPending) {
            KekManager.clear()
            UploadRuntime.lockUiCredentials()
        }
        super.onStop()
    }
}
