/*
 * Collects digits into a buffer of up to six characters and, once six are entered, checks them
 * with PinManager in a coroutine, publishing the outcome as a PinState. The isVerifying flag
 * blocks typing and deleting until that check finishes.
 */
package com.pellerex.ui.pin

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellerex.security.PinManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PinViewModel(private val pinManager: PinManager) : ViewModel() {
    private val _state = MutableLiveData<PinState>(PinState.Idle)
    val state: LiveData<PinState> = _state

    private val _input = MutableLiveData("")
    val input: LiveData<String> = _input

    /**
     * Stays set for the whole check, including the 1.5-second error display, and is cleared in
     * finally even if verify throws.
     */
    private var isVerifying = false

    fun onDigit(digit: String) {
        if (isVerifying) return
        val current = _input.value ?: ""
        if (current.length < 6) {
            _input.value = current + digit
            // Reaching exactly six characters starts verification; later digits are ignored
            // because the length check fails.
            if (_input.value!!.length == 6) verifyPin()
        }
    }

    fun onDelete() {
        if (isVerifying) return
        val current = _input.value ?: ""
        if (current.isNotEmpty()) {
            _input.value = current.dropLast(1)
        }
    }

    private fun verifyPin() {
        isVerifying = true
        viewModelScope.launch {
            try {
                val result = pinManager.verify(_input.value ?: "")
                _input.value = ""
                _state.value = when {
                    result.success -> PinState.Success
                    // Turns the absolute lock deadline into a duration measured from now.
                    result.isLocked -> PinState.Locked(result.lockedUntilMs - System.currentTimeMillis())
                    else -> PinState.Error("密码错误")
                }
                if (_state.value is PinState.Error) {
                    delay(1500)
                    _state.value = PinState.Idle
                }
            } finally {
                isVerifying = false
            }
        }
    }
}
