package com.solrivia.app.data.xtream

/**
 * Receives the running total of raw bytes read from the wire.
 */
fun interface WireListener {
    /**
     * total is cumulative, not a delta, and never past the cap.
     */
    fun onWire(total: Long)
}
