package com.solrivia.app.playback.engine

import android.os.Handler
import android.os.Looper
import com.solrivia.app.data.diag.DiagLog

/**
 * Periodically samples live-surface health while started: one [sample] call per
 * [LiveHealth.PERIOD_MS] tick, and only when verbose logging is on.
 *
 * Ticks run on the main looper; failures in [sample] are swallowed.
 */
internal class LiveHealthTicker(private val sample: () -> Unit) {
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var active = false
    private val tick = object : Runnable {
        override fun run() {
            // If a tick runs after stop, it neither samples nor reschedules.
            if (!active) return
            if (DiagLog.verbose) runCatching { sample() }
            // The second check covers stop being called from inside sample.
            if (active) handler.postDelayed(this, LiveHealth.PERIOD_MS)
        }
    }

    fun start() {
        active = true
        // Repeated start calls keep only one pending tick.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, LiveHealth.PERIOD_MS)
    }

    fun stop() {
        active = false
        handler.removeCallbacks(tick)
    }
}
