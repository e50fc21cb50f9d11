/*
 * Snapshots session, key generation and server URL at construction and runs a clear callback once
 * that snapshot stops being valid.
 */
package com.pellerex.ui.viewer

import com.pellerex.data.api.ApiClient
import com.pellerex.security.KekManager
import com.pellerex.security.VaultSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ViewerSession {
    val access = VaultSession.current()
    val generation = KekManager.currentGeneration()
    val server = ApiClient.baseUrl

    /**
     * Also fails if the session was issued for another server or the base URL changed since
     * construction.
     */
    fun valid(): Boolean = access != null &&
        access.server == server &&
        server == ApiClient.baseUrl &&
        VaultSession.isCurrent(access) &&
        KekManager.isCurrent(generation)

    fun watch(scope: CoroutineScope, clear: () -> Unit): Job = scope.launch {
        val listener: () -> Unit = {
            scope.launch {
                if (!valid()) clear()
            }
        }
        KekManager.addInvalidationListener(listener)
        try {
            // Polls every 250 ms; cancellation skips clear, and the listener can also call it, so
            // clear may run twice.
            while (isActive && valid()) delay(250)
            if (isActive) clear()
        } finally {
            KekManager.removeInvalidationListener(listener)
        }
    }
}
