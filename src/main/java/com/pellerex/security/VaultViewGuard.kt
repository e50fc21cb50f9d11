/*
 * Hides a fragment's root view and calls onInvalidated once the session captured at construction
 * stops being current or KekManager loses its key, checking at creation, at view start and on each
 * invalidation.
 */
package com.pellerex.security

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class VaultViewGuard(
    fragment: Fragment,
    private val onInvalidated: () -> Unit,
) : DefaultLifecycleObserver {
    /**
     * Captured once, so a later session never makes this guard valid again, and null is invalid
     * from the start.
     */
    private val access = VaultSession.current()
    private val root = fragment.requireView()
    private val handler = Handler(Looper.getMainLooper())
    private val clear = Runnable {
        if (!isValid) {
            root.visibility = View.INVISIBLE
            onInvalidated()
        }
    }
    /**
     * Invalidations may arrive off the main thread, so the view change is posted to the main
     * looper there.
     */
    private val listener: () -> Unit = {
        if (Looper.myLooper() == Looper.getMainLooper()) clear.run() else handler.post(clear)
    }

    init {
        KekManager.addInvalidationListener(listener)
        fragment.viewLifecycleOwner.lifecycle.addObserver(this)
        clear.run()
    }

    val isValid: Boolean
        get() = access != null && VaultSession.isCurrent(access) && KekManager.isAvailable()

    override fun onStart(owner: LifecycleOwner) = clear.run()

    override fun onDestroy(owner: LifecycleOwner) {
        KekManager.removeInvalidationListener(listener)
        handler.removeCallbacks(clear)
    }
}
