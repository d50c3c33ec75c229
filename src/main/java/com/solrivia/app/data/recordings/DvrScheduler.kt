package com.solrivia.app.data.recordings

import android.content.Context
import android.os.Build
import com.solrivia.app.R
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.reminders.EpgReminderDelivery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Turns scheduled program recordings into finished files.
 *
 * Every decision is a reconcile against durable state (see [DvrScheduleStore]): account
 * changes, recorder changes and explicit calls all funnel into the same [reconcile].
 *
 * Starts are capped at [RecordingManager.maxConcurrent], and a channel already recording is
 * never started again. Starts in flight are tracked so back-to-back reconciles can't double-book.
 */
class DvrScheduler(
    context: Context,
    internal val recorder: RecordingManager,
    private val accounts: AccountsStore,
    private val scope: CoroutineScope,
) {
    /**
     * The application context is kept because this object can outlive the caller's context.
     */
    private val appContext = context.applicationContext
    internal val store = DvrScheduleStore(appContext)
    internal val delivery = DvrScheduleDelivery(appContext)
    internal val mutex = Mutex()

    /** Schedule ids whose recorder start is in flight; reconcile must not re-launch them. */
    internal val starting = mutableSetOf<String>()

    /** recording id → the recording a schedule started, kept so its final meta/error is visible. */
    internal val owned = mutableMapOf<String, RecordingManager.Active>()

    val schedules: Flow<List<DvrSchedule>> = store.states
        .map { s -> s.schedules.sortedBy { it.startMs } }
        .catch {
            // Cancellation is rethrown; any other error ends the flow without emitting.
            if (it is CancellationException) throw it
        }

    init {
        // Account removal or sign-out.
        scope.launch {
            // Only changes to the set of signed-in account keys trigger a reconcile.
            combine(accounts.xtreamAccounts, accounts.cloudTvAccounts) { x, c ->
                (x.map { it.key } + c.map { it.key }).toSet()
            }.distinctUntilChanged()
                .catch { if (it is CancellationException) throw it }
                .collect { refreshSafely() }
        }
        // Manual stops, finished recordings and new starts settle schedules promptly.
        scope.launch {
            // Reduced to the id set so meta updates of running recordings don't trigger
            // reconciles.
            recorder.active.map { list -> list.map { it.id }.toSet() }
                .distinctUntilChanged()
                .catch { if (it is CancellationException) throw it }
                .collect { refreshSafely() }
        }
    }

    /**
     * Add a schedule and immediately settle it (start now / arm an alarm / flag busy).
     * Returns the reconcile's started jobs so a caller that must wait for the *final* state
     * can join them.
     */
    suspend fun schedule(s: DvrSchedule): List<Job> {
        val jobs = mutex.withLock {
            // Checked under the lock so the check and the add see the same settings.
            if (!recorder.prefs.configNow().enabled) {
                throw IllegalArgumentException("Set up recording storage in Settings first.")
            }
            val keys = accountKeys()
            require(s.accountKey in keys) { "This TV account is no longer signed in." }
            val now = System.currentTimeMillis()
            val busy = store.current().schedules
                .filter { it.status == DvrScheduleStatus.RECORDING }
                .map { it.recordingId }.toSet()
            // Live recordings that a RECORDING schedule already accounts for, and those past their
            // planned end, are left out so they aren't counted twice as busy windows.
            val occupied = recorder.active.value
                .filter { it.id !in busy && it.request.plannedEndAt > now }
                .map {
                    DvrBusyWindow(
                        title = it.meta.value.title,
                        startMs = it.meta.value.startedAt,
                        endMs = it.request.plannedEndAt,
                    )
                }
            store.update { state ->
                state.add(s, nowMs = now, maxConcurrent = recorder.maxConcurrent, busy = occupied)
            }
            // The lock's result is the reconcile's list of started jobs.
            reconcile()
        }
        return jobs
    }

    /** Remove a schedule. An in-progress one is stopped like the user pressed stop. */
    suspend fun cancel(id: String): List<Job> = mutex.withLock {
        val prev = store.current().find(id)
        store.update { it.remove(id) }
        val recordingId = prev
            ?.takeIf { it.status == DvrScheduleStatus.RECORDING }
            ?.recordingId
        // The recording this schedule started is no longer tracked once it is stopped.
        recordingId?.let {
            // Dropped before stopping; the row is already gone, so no later pass needs it.
            owned.remove(it)
            recorder.stop(it)
        }
        reconcile()
    }

    /**
     * Stop a scheduled recording from the Recordings screen. A failure of the reconcile that
     * follows is swallowed; the next reconcile corrects state either way.
     */
    suspend fun stopRecording(recordingId: String) {
        mutex.withLock {
            val sched = store.current().schedules
                .firstOrNull { it.status == DvrScheduleStatus.RECORDING && it.recordingId == recordingId }
            if (sched != null) {
                // Schedule-driven stop: disarm orphan recovery so no retry follows.
                store.update { it.remove(sched.id) }
                owned.remove(recordingId)
            }
            recorder.stop(recordingId)
            try {
                reconcile()
            } catch (e: CancellationException) {
                // Cancellation must propagate; other reconcile failures are left for the next
                // trigger.
                throw e
            } catch (e: Exception) {
            }
        }
    }

    /** Reconciles schedules against the current state. */
    suspend fun refresh(): List<Job> = mutex.withLock { reconcile() }

    private suspend fun refreshSafely() {
        // A failed reconcile must not kill the observers' collectors, and the *next* trigger
        // retries from durable state regardless. CancellationException keeps structured
        // concurrency intact.
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
        }
    }

    private suspend fun accountKeys(): Set<String> =
        (accounts.currentXtreamAccounts().map { it.key } +
            accounts.currentCloudTvAccounts().map { it.key }).toSet()

    private suspend fun reconcile(): List<Job> {
        // One timestamp for the whole pass, so missed, due and next-alarm decisions all agree.
        val nowMs = System.currentTimeMillis()
        val activeNow = recorder.active.value.associateBy { it.id }
        val original = store.current()
        var state = original
        // Collected during the pass and delivered only after the store is updated.
        val events = mutableListOf<Triple<DvrSchedule, String, String>>() // schedule, title, detail

        // 1) RECORDING rows whose recording is gone: owned ones are done; unknown ones go
        //    through orphan recovery.
        for (sched in original.schedules.filter {
            it.status == DvrScheduleStatus.RECORDING &&
                it.recordingId !in activeNow
        }) {
            // owned lives only in memory, so after a process restart every RECORDING row without a
            // live recording goes through orphan recovery instead.
            val mine = owned[sched.recordingId]
            if (mine != null) {
                state = state.remove(sched.id)
                val meta = mine.meta.value
                // An incomplete recording with an error is reported unless it was a plain stop.
                if (!meta.complete && !(mine.stopRequested && mine.abortReason == null) && meta.error.isNotBlank()) {
                    events += Triple(sched, "Recording incomplete", meta.error)
                }
                continue
            }
            val pass = state.recoverOrphan(sched.id, nowMs)
            state = pass.state
            pass.gaveUp?.let { events += Triple(it, "Recording interrupted", it.lastError) }
        }

        // 2) Schedules whose window passed without a start.
        for (sched in state.missed(nowMs)) {
            events += Triple(
                sched, "Scheduled recording missed",
                sched.lastError.ifBlank { "It couldn't be started in time." },
            )
        }

        // 3) Retire schedules whose account is gone.
        state = state.prune(nowMs, accountKeys(), activeNow.keys)

        // 4) Start what's due, within the overlap cap and single-flight rules.
        val started = mutableListOf<Job>()
        val settings = recorder.prefs.configNow()
        for (sched in state.due(nowMs)) {
            // Its start is already running; launching again would double-book.
            if (sched.id in starting) continue
            if (!settings.enabled) {
                // Storage is off: the start fails without retry.
                val pass = state.startFailed(
                    sched.id,
                    "Recording storage is off. Turn it on under Settings > Recordings.",
                    nowMs, permanent = true,
                )
                state = pass.state
                pass.gaveUp?.let { events += Triple(it, "Scheduled recording failed", it.lastError) }
                continue
            }
            val activeRec = recorder.active.value
            // Checked before the slot count, so a channel that is already recording reports that
            // reason even when slots are also full.
            val channelTaken = recorder.activeFor(sched.accountKey, sched.streamId) != null
            // In-flight starts occupy a slot; resolve them against the current or original state.
            val inFlightStarts = starting.mapNotNull { id ->
                state.find(id) ?: original.find(id)
            }
            val slotTaken = when {
                channelTaken -> "${sched.channel.name} was already recording."
                recorderSlotsTaken(
                    activeRec.map { it.request.accountKey to it.request.channel.streamId },
                    inFlightStarts,
                ) >= recorder.maxConcurrent ->
                    "Up to ${recorder.maxConcurrent} recordings can run at once."
                else -> null
            }
            if (slotTaken != null) {
                state = state.busy(sched.id, slotTaken, nowMs)
                continue
            }
            starting += sched.id
            started += launchStart(sched)
        }

        // The store is written only when some step changed the state.
        if (state != original) store.update { state }
        // Drop aux records whose row is gone (keeps the started-recording map bounded).
        val live = state.schedules.filter { it.status == DvrScheduleStatus.RECORDING }
            .map { it.recordingId }.toSet()
        // Runs after the store write so only recordings still backed by a RECORDING row keep their
        // entry.
        owned.keys.retainAll(live)

        // Deliver outcomes, then the next alarm.
        for ((s, title, detail) in events) delivery.notifyProblem(s, title, withAlarmHint(detail))
        // Re-armed on every reconcile, including passes that changed nothing.
        delivery.schedule(state.nextAlarmMs(nowMs))
        return started
    }

    private fun launchStart(sched: DvrSchedule): Job =
        // startRecording frees the claimed id and applies the outcome under the lock.
        scope.launch { startRecording(this@DvrScheduler, sched) }

    /** Append the alarm-permission footnote when exact alarms aren't allowed on this device. */
    internal fun withAlarmHint(detail: String): String =
        if (Build.VERSION.SDK_INT >= 31 && !EpgReminderDelivery.exactAllowed(appContext)) {
            "$detail Allow Alarms & reminders for ${appContext.getString(R.string.app_name)} so " +
                "scheduled recordings can start in the background."
        } else detail
}
