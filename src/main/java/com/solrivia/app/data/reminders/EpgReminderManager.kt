/*
 * Keeps stored EPG reminders in line with the signed-in TV accounts, posts notifications for
 * reminders that are ready, schedules the next alarm and exposes a pending tune request as a state
 * flow. Each public change runs under one mutex and ends with reconcile, which prunes the state,
 * cancels notifications of removed reminders, notifies when visibility allows it, saves any
 * change, reschedules and republishes the tune. Account key changes and foreground changes start
 * refreshes in the given scope. watch records a pending request and publishes a tune, and consumed
 * clears it once the caller acts on it.
 */
package com.solrivia.app.data.reminders

import android.content.Context
import com.solrivia.app.data.accounts.AccountsStore
import com.solrivia.app.data.sync.SyncClock
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EpgReminderManager(
    context: Context,
    private val accounts: AccountsStore,
    private val scope: CoroutineScope,
    private val syncClock: SyncClock,
) {
    private val store = EpgReminderStore(context)
    private val delivery = EpgReminderDelivery(context)
    private val mutex = Mutex()
    private val _tune = MutableStateFlow<ReminderTune?>(null)
    val tune = _tune.asStateFlow()
    /**
     * If the store flow fails, a default EpgReminderState is emitted and the flow ends.
     */
    val states = store.states.catch { emit(EpgReminderState()) }
    private val visibility = EpgReminderVisibility()

    init {
        scope.launch {
            // Only a change in the set of account keys starts a refresh, because
            // distinctUntilChanged compares the sets. The empty catch ends collection quietly on
            // an upstream error.
            accounts.xtreamAccounts.combine(accounts.cloudTvAccounts) { xtream, cloud ->
                (xtream.map { it.key } + cloud.map { it.key }).toSet()
            }.distinctUntilChanged().catch {}.collect { refreshSafely() }
        }
    }

    fun setForeground(value: Boolean) {
        visibility.setForeground(value)
        // Refreshes so reconcile runs again with the new foreground value.
        scope.launch { refreshSafely() }
    }

    fun receivedBroadcast() { visibility.receivedBroadcast() }

    suspend fun add(reminder: EpgReminder) = mutex.withLock {
        if (reminder.accountKey !in accountKeys()) throw IllegalArgumentException("This TV account is no longer signed in.")
        // Reconciling first prunes stale entries before the add, and the second call notifies for
        // and schedules the new reminder.
        reconcile()
        store.update { it.add(reminder, System.currentTimeMillis(), syncClock.now()) }
        reconcile()
    }

    suspend fun dismiss(id: String, generation: String) = mutex.withLock {
        val reminder = store.current().reminders.find { it.id == id }
        // A generation mismatch leaves the reminder untouched, but reconcile still runs.
        if (reminder?.generation == generation) {
            val now = syncClock.now()
            store.update { it.removeGeneration(id, generation).tombstone(reminder.syncKey, now) }
            delivery.cancelNotification(id)
        }
        reconcile()
    }

    suspend fun watch(id: String, generation: String): EpgReminderOpenResult = mutex.withLock {
        reconcile()
        // The checks run in order, so a stale generation or a blank category gives UNAVAILABLE
        // before stop time or due time is checked.
        val reminder = store.current().reminders.find { it.id == id } ?: return@withLock EpgReminderOpenResult.UNAVAILABLE
        if (reminder.generation != generation || reminder.categoryId.isBlank()) return@withLock EpgReminderOpenResult.UNAVAILABLE
        val now = System.currentTimeMillis()
        if (now >= reminder.stopMs || reminder.accountKey !in accountKeys()) return@withLock EpgReminderOpenResult.UNAVAILABLE
        if (!reminder.isDue(now)) return@withLock EpgReminderOpenResult.NOT_DUE
        val state = store.update { it.requestWatch(id, generation) }
        publishWatch(state, now)
        EpgReminderOpenResult.TUNED
    }

    suspend fun consumed(tune: ReminderTune) = mutex.withLock {
        val action = EpgReminderAction(tune.reminderId, tune.generation)
        // Only a pending watch with the same id and generation is completed, so a newer request
        // for a different generation stays pending.
        if (store.current().pendingWatch == action) {
            store.update { it.completeWatch(action) }
            delivery.cancelNotification(tune.reminderId)
        }
        reconcile()
    }

    private suspend fun refreshSafely() {
        try {
            refresh()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Errors other than cancellation are ignored.
        }
    }

    suspend fun refresh() = mutex.withLock { reconcile() }

    /**
     * Reads without the mutex, and the strict comparison leaves out a reminder whose alertAtMs
     * equals nowMs.
     */
    suspend fun currentUpcoming(nowMs: Long): List<EpgReminder> = store.current().reminders.filter {
        it.isValid && it.alertAtMs > nowMs
    }

    suspend fun reminderTombstones(): Map<String, Long> = store.current().tombstones

    /** Applies a pulled sync snapshot while keeping the local delivery state of known reminders. */
    suspend fun applyPulled(pushedTombs: Map<String, Long>, merge: (List<EpgReminder>, Map<String, Long>) -> List<EpgReminder>) {
        mutex.withLock {
            store.update { state ->
                val byKey = state.reminders.associateBy { it.syncKey }
                val merged = merge(state.reminders, state.tombstones).map { remote ->
                    byKey[remote.syncKey]?.let {
                        remote.copy(
                            notified = it.notified,
                            deliveryAttempts = it.deliveryAttempts,
                            lastDeliveryAttemptMs = it.lastDeliveryAttemptMs,
                            generation = it.generation,
                        )
                    } ?: remote
                }
                // Tombstones whose time equals the pushed value are dropped: local {a=5, b=7} with
                // pushed {a=5} keeps only {b=7}.
                state.withSync(merged, state.tombstones.filter { (key, value) -> pushedTombs[key] != value })
            }
            reconcile()
        }
    }

    private suspend fun accountKeys() = accounts.currentXtreamAccounts().map { it.key }.toSet() +
        accounts.currentCloudTvAccounts().map { it.key }
    private suspend fun reconcile() {
        val now = System.currentTimeMillis()
        val state = store.current()
        var next = state.prune(now, accountKeys())
        (state.reminders.map { it.id }.toSet() - next.reminders.map { it.id }.toSet()).forEach { delivery.cancelNotification(it) }
        if (visibility.canNotifyInBackground) {
            // Each notify result is folded into next, so later deliveries start from the updated
            // state.
            next.reminders.filter { it.canNotify(now) }.forEach { next = next.deliveryResult(it.id, delivery.notify(it, now), now) }
        }
        if (next != state) store.update { next }
        delivery.schedule(next.nextAlarmMs(now))
        publishWatch(next, now)
    }

    private fun publishWatch(state: EpgReminderState, nowMs: Long) {
        // The result becomes null unless the pending watch matches a due reminder with a non-blank
        // category, which clears any earlier tune.
        _tune.value = state.reminders.find { it.id == state.pendingWatch?.id && it.generation == state.pendingWatch?.generation && it.categoryId.isNotBlank() && it.isDue(nowMs) }?.let {
            ReminderTune(it.id, it.generation, it.accountKey, it.streamId, it.categoryId, it.stopMs)
        }
    }
}
