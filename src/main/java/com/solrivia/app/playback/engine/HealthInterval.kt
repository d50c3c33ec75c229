package com.solrivia.app.playback.engine

import com.solrivia.app.data.diag.DiagLog

/**
 * Timing core of one health telemetry session: owns when the last snapshot
 * ended and which verbose generation it started in.
 */
class HealthInterval {
    private var startMs = 0L
    private var since = 0L

    fun start(nowMs: Long) {
        startMs = nowMs
        since = DiagLog.verboseSinceMs
    }

    /** Elapsed interval length, or null when the verbose generation changed. */
    fun next(nowMs: Long): Long? {
        // The baseline resets even when the generation changed, so the next interval starts here.
        // For example, start at 1000 and next at 1500 gives 500.
        val changed = since != DiagLog.verboseSinceMs
        val dtMs = nowMs - startMs
        startMs = nowMs
        since = DiagLog.verboseSinceMs
        return if (changed) null else dtMs
    }
}
