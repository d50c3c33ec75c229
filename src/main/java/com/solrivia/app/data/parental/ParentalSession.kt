package com.solrivia.app.data.parental

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The in-memory parental session gate plus the wrong-PIN lockout clock. Times the cooldown and
 * exposes whether the gate is unlocked.
 */
class ParentalSession {
    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked

    private var failures: Int = 0
    private var cooldownUntil: Long = 0

    fun unlock() {
        _unlocked.value = true
        // A correct PIN clears the failure count and any running cooldown.
        resetFailures()
    }

    /** Re-locks the session; the failure count and any cooldown are left as they are. */
    fun clear() {
        _unlocked.value = false
    }

    /** Milliseconds left in the current lockout, or 0 when an attempt is allowed. */
    fun cooldownRemainingMs(now: Long = System.currentTimeMillis()): Long =
        (cooldownUntil - now).coerceAtLeast(0L)

    /**
     * Records one wrong PIN at [now]. From the threshold onward each attempt arms a cooldown that
     * doubles per further failure and caps. Returns the cooldown now in force.
     */
    fun registerFailure(now: Long = System.currentTimeMillis()): Long {
        failures += 1
        if (failures >= THRESHOLD) {
            val shift = minOf(failures - THRESHOLD, MAX_SHIFT)
            // Cooldowns are 30s at the fifth failure, then 60s, 120s, 240s and 480s. The shift
            // stops at 4, and 30000 shl 4 = 480000 equals the cap.
            val cooldown = minOf(BASE_COOLDOWN_MS shl shift, MAX_COOLDOWN_MS)
            cooldownUntil = now + cooldown
        }
        // Below the threshold this is whatever remains of an earlier cooldown. After a reset that
        // is 0.
        return cooldownRemainingMs(now)
    }

    fun resetFailures() {
        failures = 0
        cooldownUntil = 0
    }

    companion object {
        const val THRESHOLD = 5
        const val BASE_COOLDOWN_MS = 30_000L
        const val MAX_SHIFT = 4
        const val MAX_COOLDOWN_MS = 480_000L
    }
}
