/*
 * Result of one PIN check; lockedUntilMs is zero unless locked.
 */
package com.pellerex.security

data class PinResult(
    val success: Boolean,
    val isLocked: Boolean = false,
    val lockedUntilMs: Long = 0,
    val failCount: Int = 0
)
