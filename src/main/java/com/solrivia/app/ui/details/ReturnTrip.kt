package com.solrivia.app.ui.details

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Detail container's return-trip: armed on exit, consumed on enter, it
 * joins the finalize job the exit started and refreshes once that job settles.
 *
 *   - [finalizeJob] is polled until it returns a job distinct from the one seen
 *     at [arm], bounded by [pollMs]. If no new job appears, the armed job is
 *     still joined while it is active and still the current one.
 *   - A join that does not settle within [interimMs] fires one interim
 *     refresh, then the job is joined again.
 *   - Then exactly one refresh lands, and the [await] ready signal always
 *     completes once the trip ends.
 */
class ReturnTrip(
    private val scope: CoroutineScope,
    private val finalizeJob: () -> Job?,
    private val refresh: suspend () -> Unit,
    private val pollMs: Long = 1500L,
    private val interimMs: Long = 4000L,
) {
    private var armed = false
    private var before: Job? = null
    private var ready: CompletableDeferred<Unit>? = null
    private var trip: Job? = null

    /** Arms the trip; re-arming cancels any pending round-trip. */
    fun arm() {
        // A cancelled trip still completes its own ready signal in its finally block, so earlier
        // waiters never hang.
        trip?.cancel()
        trip = null
        armed = true
        ready = CompletableDeferred()
        // Snapshot of the current job; run() treats only a different instance (by identity) as the
        // exit's new finalize job.
        before = finalizeJob()
    }

    /**
     * Consume the arm (the enter-edge). Returns true when a round-trip was
     * launched. Clearing the arm here means a second enter never replays
     * the trip.
     */
    fun onEnter(): Boolean {
        if (!armed) return false
        armed = false
        // Captured so that a later arm() replacing ready cannot have this trip complete the newer
        // signal.
        val r = ready
        trip = scope.launch {
            try { run() } finally { r?.complete(Unit) }
        }
        return true
    }

    private suspend fun run() {
        val prior = before
        var wait = withTimeoutOrNull(pollMs) {
            var j = finalizeJob()
            // Null counts as "no job yet". At 50 ms steps, pollMs of 1500 allows about 30 checks.
            while (j == null || j === prior) {
                delay(POLL_STEP_MS)
                j = finalizeJob()
            }
            j
        }
        if (wait == null && prior != null && prior.isActive && finalizeJob() === prior) {
            // No new job appeared: keep waiting on the armed one while it is
            // still active and still the current finalize job.
            wait = prior
        }
        if (wait != null) {
            // Null here means only the interimMs bound expired, since a finished join yields true.
            val done = withTimeoutOrNull(interimMs) { wait.join(); true }
            if (done == null) {
                refresh() // interim refresh while the job is still running
                // Unbounded, so the final refresh waits for the job to end, even by cancellation.
                wait.join()
            }
        }
        refresh() // final refresh once the round-trip lands
    }

    /**
     * Suspends until the trip has ended (or timeout); null when nothing was
     * armed or the bound expired.
     */
    suspend fun await(timeoutMs: Long = 6000L) =
        withTimeoutOrNull(timeoutMs) { ready?.await() }

    private companion object { const val POLL_STEP_MS = 50L }
}
