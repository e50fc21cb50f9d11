package com.pellerex.ui.pin

/**
 * An existing legacy PIN is validated and kept as-is; otherwise the entered PIN must match its confirmation.
 */
object PinSetup {
    fun initialPin(legacy: String?, entered: String, confirmation: String): String {
        // A legacy PIN is checked against itself, so only its six-digit format is enforced.
        return if (legacy != null) confirmedPin(legacy, legacy) else confirmedPin(entered, confirmation)
    }

    fun confirmedPin(pin: String, confirmation: String): String {
        // Format is checked before the confirmation match.
        require(pin.length == 6 && pin.all { it in '0'..'9' }) { "PIN 必须为 6 位数字" }
        require(pin == confirmation) { "两次 PIN 不一致" }
        return pin
    }
}
