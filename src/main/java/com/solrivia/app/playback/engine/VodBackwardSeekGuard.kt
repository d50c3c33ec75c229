package com.solrivia.app.playback.engine

/**
 * Rejects one confirmed backward seek's transient origin snapshot.
 *
 * While a backward landing is awaited, a confirmed position of zero is treated
 * as a flash unless the seek targeted the start. Any landing more than two
 * seconds below the confirmed origin clears the guard.
 */
class VodBackwardSeekGuard {
    private var originMs: Long? = null
    private var targetIsStart = false

    val awaitingBackwardLanding: Boolean get() = originMs != null

    fun rejectsOriginFlash(positionMs: Long): Boolean =
        awaitingBackwardLanding &&
            positionMs <= 0L &&
            !targetIsStart

    fun arm(confirmedMs: Long, targetMs: Long, tickSeen: Boolean) {
        // Arms only for a jump of more than 2000 ms backward with a tick seen; confirmed 30000 and
        // target 29000 leave it unarmed.
        originMs = if (!tickSeen || confirmedMs - targetMs <= MIN_BACKWARD_MS) {
            null
        } else {
            confirmedMs
        }
        targetIsStart = targetMs == 0L
    }

    fun observeConfirmedPosition(positionMs: Long) {
        val origin = originMs ?: return
        // A zero flash never clears; origin 30000 landing at 10000 is 20000 below and clears the
        // guard.
        if (!rejectsOriginFlash(positionMs) && origin - positionMs > MIN_BACKWARD_MS) {
            reset()
        }
    }

    fun reset() {
        originMs = null
        targetIsStart = false
    }

    private companion object {
        const val MIN_BACKWARD_MS = 2_000L
    }
}
