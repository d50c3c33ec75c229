package com.solrivia.app.data.xtream

/**
 * Throttles the wire feed into [GuideLoadProgress] updates: at most one per
 * [intervalMs]. The read loop advances it through [onWire]. Pure (injectable
 * clock + sink) so the throttle and finish-clears behaviour can be tested on
 * the JVM.
 */
class GuideProgressMeter(
    private val totalBytes: Long,
    private val sink: (GuideLoadProgress?) -> Unit,
    private val clock: Clock = Clock { System.nanoTime() / 1_000_000 },
    private val intervalMs: Long = INTERVAL_MS,
) : WireListener {

    // Clock seam so the emit throttle is testable.
    fun interface Clock { fun nowMs(): Long }

    private var began = 0L
    private var lastAt = 0L

    fun start() {
        began = clock.nowMs()
        // Starting lastAt at began throttles wire updates within one interval after the initial 0%
        // emit.
        lastAt = began
        sink(GuideLoadProgress(0, totalBytes, 0))
    }

    override fun onWire(total: Long) {
        val now = clock.nowMs()
        // With a 1000 ms interval and lastAt 5000, a call at 5999 is skipped and one at 6000
        // emits. If the clock steps back (now < lastAt), it emits and re-bases.
        if (now - lastAt < intervalMs && now >= lastAt) return
        lastAt = now
        sink(GuideLoadProgress(total, totalBytes, (now - began).coerceAtLeast(0)))
    }

    /** Clears the loading label.  Call when the load ends — success, failure or
     *  short-circuit — so a stale "23%" never lingers. */
    fun finish() = sink(null)

    companion object {
        /** Default emit cadence: once per second. */
        const val INTERVAL_MS = 1_000L
    }
}
