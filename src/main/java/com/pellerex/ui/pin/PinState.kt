/*
 * PIN screen outcomes; Locked carries milliseconds remaining in the lockout.
 */
package com.pellerex.ui.pin

sealed class PinState {
    object Idle : PinState()
    object Success : PinState()
    data class Error(val message: String) : PinState()
    data class Locked(val remainingMs: Long) : PinState()
}
