package com.solrivia.app.data.recordings

import android.app.Application
import com.solrivia.app.core.Outcome
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Keeps track of the recordings that are currently running and starts and stops them.
 * At most [MAX_CONCURRENT] recordings run at once.
 */
class RecordingManager(private val app: Application, private val prefs: RecordingPrefs) {

    data class Request(
        val channel: ChannelDto,
        val title: String,
        val plannedEndAt: Long,
        val accountKey: String,
        val accountName: String
    )

    enum class StartFailure {
        STORAGE_OFF,
        BUSY,
        CANCELLED
    }

    /** One in-flight recording. */
    class Active internal constructor(
        val id: String,
        val request: Request,
        val meta: RecordingMeta
    ) {
        @Volatile internal var job: Job? = null

        /** Set once a stop was asked for; checked again after the capture job is attached. */
        @Volatile internal var stopRequested: Boolean = false

        /** Reason given to [stopAll], if the recording was ended that way. */
        @Volatile internal var abortReason: String? = null
    }

    /**
     * A SupervisorJob keeps one failed recording from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _active = MutableStateFlow<List<Active>>(emptyList())
    val active: StateFlow<List<Active>> = _active

    /** Serializes the check-then-append sequence of a start, so two concurrent starts
     *  can't both pass the "already recording" and cap checks. */
    private val startMutex = Mutex()

    // ---- pure queries ------------------------------------------------------

    fun isRecording(channel: ChannelDto): Boolean = active.value.any { it.meta.streamId == channel.streamId }

    // ---- start / stop ------------------------------------------------------

    fun stop(id: String) {
        val active = _active.value.firstOrNull { it.id == id } ?: return
        active.stopRequested = true
        active.job?.cancel()
    }

    fun stopAll(reason: String) {
        // Entries still starting are in the list too; their stopRequested flag is checked before
        // and after their job is launched.
        for (active in _active.value) {
            // Set before cancelling so the reason is in place when the job completes.
            active.abortReason = reason
            active.stopRequested = true
            active.job?.cancel()
        }
    }

    // ---- internals ---------------------------------------------------------

    /** Validates storage and limits, registers the recording and launches its capture job,
     *  all while holding [startMutex]. */
    private suspend fun startLocked(request: Request): Outcome<Active> {
        return startMutex.withLock {
            val storage = storageFor(prefs.configNow())
                ?: return refused(StartFailure.STORAGE_OFF, "Set up recording storage in Settings first.")
            if (activeFor(request.accountKey, request.channel.streamId) != null) {
                return refused(StartFailure.BUSY, "${request.channel.name} is already recording.")
            }
            if (_active.value.size >= MAX_CONCURRENT) {
                return refused(StartFailure.BUSY, "Up to $MAX_CONCURRENT recordings can run at once.")
            }
            val startedAt = System.currentTimeMillis()
            val meta = RecordingMeta(
                UUID.randomUUID().toString(),
                "",
                request.title.ifBlank { request.channel.name },
                request.channel.name,
                request.channel.streamId,
                request.channel.streamIcon,
                request.accountKey,
                request.accountName,
                startedAt,
                plannedEndAt = request.plannedEndAt
            )
            val active = Active(meta.id, request, meta)
            // The entry is added before anything can fail, so the cap and duplicate checks of the
            // next start, and stop() or stopAll(), already see it.
            _active.update { it + active }
            try {
                RecorderService.start(app)
            } catch (e: Exception) {
                // This removal happens before the handedOff tracking below, so it is done here by
                // hand.
                _active.update { it - active }
                return Outcome.Err("Couldn't start the recording service: ${e.message ?: e.javaClass.simpleName}")
            }

            // Until the capture job owns the entry, any early exit must remove it again.
            var handedOff = false
            try {
                try {
                    val free = withContext(Dispatchers.IO) { storage.freeBytes() }
                    // Only 0 up to 314,572,800 bytes minus one is refused; a negative result from
                    // freeBytes() lets the recording start.
                    if (free in 0 until LOW_DISK_THRESHOLD_BYTES) {
                        return Outcome.Err("Not enough free space on ${storage.label}.")
                    }
                    if (active.stopRequested) {
                        return refused(StartFailure.CANCELLED, "Recording cancelled.")
                    }
                    val job = scope.launch { record(active, storage) }
                    // Runs however the job ends (finished, failed or cancelled), so an entry stays
                    // in the list only while its capture job is alive.
                    job.invokeOnCompletion { _active.update { list -> list - active } }
                    active.job = job
                    handedOff = true
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    return Outcome.Err("Storage unavailable: ${e.message ?: e.javaClass.simpleName}")
                }
                // A stop may have arrived before the job was attached.
                if (active.stopRequested) {
                    // stop() only cancels a job it can already see; without this re-check, a stop
                    // landing between the launch and the job assignment above would be lost.
                    active.job?.cancel()
                }
                Outcome.Ok(active)
            } finally {
                // Covers every early return and thrown exception after the service started, so a
                // refused start never leaves a phantom entry.
                if (!handedOff) {
                    _active.update { it - active }
                }
            }
        }
    }

    private fun refused(kind: StartFailure, message: String): Outcome.Err = Outcome.Err(message)

    private companion object {
        /** Most recordings that may run at the same time. */
        const val MAX_CONCURRENT = 2

        /** Free space (300 MB) that must be available before a recording starts. */
        const val LOW_DISK_THRESHOLD_BYTES = 300L * 1024 * 1024
    }
}
