/*
 * Starts a due DVR schedule by calling the recorder without the scheduler mutex, then takes the
 * mutex in a NonCancellable block to clear the schedule's `starting` claim and settle the store
 * with the outcome. A successful start is kept only while the schedule is still SCHEDULED. A
 * failed start removes the schedule, marks it busy, or counts a failure that may raise a problem
 * notification. The next alarm is then re-armed. Any other exception in that phase still releases
 * the claim and asks for a retry wake.
 */
package com.solrivia.app.data.recordings

import com.solrivia.app.core.Outcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

/**
 * Starts one due schedule. The recorder start runs outside [DvrScheduler.mutex];
 * only its outcome is applied under the lock.
 */
internal suspend fun startRecording(
    scheduler: DvrScheduler,
    schedule: DvrSchedule,
) {
    val request = RecordingManager.Request(
        accountKey = schedule.accountKey,
        accountName = schedule.accountName,
        channel = schedule.channel,
        title = schedule.title,
        plannedEndAt = schedule.windowEndMs,
    )
    val start = try {
        scheduler.recorder.start(request)
    } catch (c: CancellationException) {
        // Cancellation is rethrown so the coroutine stays cancelled instead of being turned into
        // an error outcome.
        throw c
    } catch (t: Exception) {
        // An unexpected exception becomes an error outcome so the cleanup
        // below still runs.
        Outcome.Err("Couldn't start recording: ${t.message ?: t::class.java.simpleName}")
    }
    try {
        // Once the recorder has answered, the claim removal and store changes finish even if the
        // caller is cancelled, so a created recording is not left without an owner.
        withContext(NonCancellable) {
            scheduler.mutex.withLock {
                scheduler.starting.remove(schedule.id)
                val now = System.currentTimeMillis()
                // This is null when the schedule was deleted during the start; the Err branch then
                // changes nothing and only the alarm is re-armed.
                val current = scheduler.store.current().find(schedule.id)
                when (start) {
                    is Outcome.Ok -> {
                        val active = start.value
                        if (current?.status != DvrScheduleStatus.SCHEDULED) {
                            // Deleted or no longer scheduled while starting:
                            // stop the just-created recording.
                            scheduler.recorder.stop(active.id)
                        } else {
                            // Persist ownership first; if that update fails,
                            // stop the fresh recording and rethrow.
                            try {
                                scheduler.store.update { it.markRecording(schedule.id, active.id) }
                            } catch (t: Throwable) {
                                scheduler.recorder.stop(active.id)
                                throw t
                            }
                            // The recording joins `owned` only after the store records it, so a
                            // failed update never leaves it there.
                            scheduler.owned[active.id] = active
                        }
                    }
                    is Outcome.Err -> if (current != null) {
                        // A cause that is not StartRefused gives a null kind, which falls to the
                        // else branch with `hardware` false.
                        val refused = start.cause as? RecordingManager.StartRefused
                        when (refused?.kind) {
                            RecordingManager.StartFailure.CANCELLED -> scheduler.store.update { state ->
                                state.remove(schedule.id)
                            }
                            RecordingManager.StartFailure.BUSY -> scheduler.store.update { state ->
                                state.busy(schedule.id, start.message, now)
                            }
                            else -> {
                                // startFailed hands back the schedule when it gives up on it.
                                val hardware = refused?.kind == RecordingManager.StartFailure.STORAGE_OFF
                                // The update lambda must return the new state, so the given-up
                                // schedule is passed out through this variable and notified after
                                // the update finishes.
                                var gaveUp: DvrSchedule? = null
                                scheduler.store.update { state ->
                                    val result = state.startFailed(
                                        schedule.id, start.message, now, hardware,
                                    )
                                    gaveUp = result.gaveUp
                                    result.state
                                }
                                gaveUp?.let { truly ->
                                    scheduler.delivery.notifyProblem(
                                        truly, "Scheduled recording failed",
                                        scheduler.withAlarmHint(truly.lastError),
                                    )
                                }
                            }
                        }
                    }
                }
                // The store is read again so the alarm reflects any removal, busy mark or failure
                // made above.
                val latest = scheduler.store.current()
                scheduler.delivery.schedule(latest.nextAlarmMs(now))
            }
        }
    } catch (c: CancellationException) {
        throw c
    } catch (e: Exception) {
        // Never strand the claimed `starting` id, then ask for another wake-up.
        withContext(NonCancellable) {
            scheduler.mutex.withLock {
                scheduler.starting.remove(schedule.id)
            }
        }
        // A failure to request the wake is dropped, so neither it nor the original exception
        // reaches the caller.
        runCatching { scheduler.delivery.retryWake() }
    }
}
