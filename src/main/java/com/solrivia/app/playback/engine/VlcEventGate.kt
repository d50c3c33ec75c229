package com.solrivia.app.playback.engine

/**
 * Decides which player events are delivered. Each load is recorded as a pending ticket; a
 * boundary event consumes the oldest pending ticket and opens the gate only if that load was
 * not abandoned.
 *
 * No internal synchronization.
 */
class VlcEventGate(private val boundary: Int = 256) {

    private var nextTicket = 0

    /** Issued loads whose boundary event has not arrived yet, oldest first. */
    private val pending = ArrayDeque<Pending>()

    /** Whether the last consumed boundary belonged to a load that was not abandoned. */
    private var open = false

    /** Records a new load and returns its ticket. */
    fun loadIssued(): Int {
        // Tickets start at 1 and rise by one per load.
        nextTicket += 1
        pending += Pending(nextTicket)
        return nextTicket
    }

    /** Closes the gate and marks every pending load as abandoned. */
    fun stopIssued() {
        open = false
        // Abandoned loads stay queued, so their boundary is still consumed and later boundaries
        // keep pairing with later loads.
        for (p in pending) p.abandoned = true
    }

    /** Drops the pending load with the given ticket. */
    fun loadAborted(ticket: Int) {
        // An aborted load leaves the queue, so it no longer holds back events from the load after
        // it.
        pending.removeAll { it.ticket == ticket }
    }

    /** Clears all pending loads and closes the gate. */
    fun reset() {
        pending.clear()
        open = false
    }

    /**
     * Returns whether an event of the given type should be delivered. A boundary event consumes
     * the oldest pending load; events pass only while the gate is open and no loads are pending.
     */
    fun accept(eventType: Int): Boolean {
        if (eventType == boundary) {
            // A boundary with no pending load is dropped and leaves the gate as it was.
            val p = pending.removeFirstOrNull() ?: return false
            open = !p.abandoned
        }
        // Events wait while a newer load is pending: after loads 1 and 2, load 1's boundary opens
        // the gate but nothing passes until load 2's boundary.
        return open && pending.isEmpty()
    }

    private class Pending(val ticket: Int, var abandoned: Boolean = false)

    companion object {
        // Media player event type codes
        const val MEDIA_CHANGED = 0x100
        const val OPENING = 0x102
        const val BUFFERING = 0x103
        const val PLAYING = 0x104
        const val PAUSED = 0x105
        const val STOPPED = 0x106
        const val END_REACHED = 0x109
        const val ENCOUNTERED_ERROR = 0x10a
        const val LENGTH_CHANGED = 0x111
        const val VOUT = 0x112
        const val ES_ADDED = 0x114
        const val ES_DELETED = 0x115
        const val ES_SELECTED = 0x116
        const val POSITION_CHANGED = 0x10C
        const val SEEKABLE_CHANGED = 0x10D
        const val PAUSABLE_CHANGED = 0x10E
        const val TIME_CHANGED = 0x10B
        const val RECORD_CHANGED = 0x11E
    }
}
