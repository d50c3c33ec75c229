package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.core.Outcome
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.recordings.DvrSchedule
import com.solrivia.app.data.recordings.DvrScheduleStatus
import com.solrivia.app.data.recordings.RecordingManager
import com.solrivia.app.data.reminders.EpgReminderDelivery
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class LivePlayerViewModel(
    internal val graph: AppGraph,
    internal val accountKey: String,
) : ViewModel() {

    internal var source: LiveSource? = null

    /** DVR schedules for the account. */
    var dvrSchedules by mutableStateOf<List<DvrSchedule>>(emptyList())
        private set

    /** The schedule on [streamId] starting at [startMs], if one exists in [dvrSchedules]. */
    fun dvrScheduleFor(streamId: Int, startMs: Long): DvrSchedule? =
        dvrSchedules.firstOrNull { it.streamId == streamId && it.startMs == startMs }

    /** Start times of every program currently scheduled to record on [streamId]. */
    fun dvrScheduledStarts(streamId: Int): Set<Long> =
        dvrSchedules.filter { it.streamId == streamId }.map { it.startMs }.toSet()

    /**
     * Schedules a background recording of [program] on [channel] through the DVR
     * scheduler. Reports the timer's time window (plus a hint when on-time
     * scheduling isn't allowed) as the action message, then calls [onSaved].
     * For a program on air it records now instead.
     */
    fun scheduleRecording(channel: XtLiveStream, program: EpgProgram, onSaved: () -> Unit) {
        val now = System.currentTimeMillis()
        // Programs that already started are never scheduled. One still on air is recorded now, and
        // one that has ended only produces a message.
        if (program.startMs <= now) {
            if (program.stopMs > now) recordNow(channel, program) else {
                actionMessage = "This program has already ended."
            }
            return
        }
        val schedule = DvrSchedule(
            accountKey = accountKey,
            sourceName = source?.displayName.orEmpty(),
            channel = channel,
            title = program.title,
            startMs = program.startMs,
            stopMs = program.stopMs,
            postPadMs = 60_000L * postPadMin,
        )
        viewModelScope.launch {
            try {
                graph.dvrScheduler.schedule(schedule)
                val fmt = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
                val window = "${fmt.format(java.util.Date(schedule.windowStartMs))} to " +
                    fmt.format(java.util.Date(schedule.windowEndMs))
                // When exact scheduling isn't allowed, the message carries a hint instead of the
                // title.
                val proof = if (!EpgReminderDelivery.exactAllowed(graph.appContext)) {
                    "Recording scheduled ($window). Allow on-time scheduled recordings " +
                        "in this menu so it starts reliably."
                } else {
                    "Recording scheduled: ${program.title.ifBlank { channel.name }}, $window"
                }
                actionMessage = proof
                onSaved()
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation, such as the ViewModel being cleared, is not
                // reported as a scheduling failure.
                throw e
            } catch (e: IllegalArgumentException) {
                // The scheduler's validation message is shown to the user as is.
                actionMessage = e.message
            } catch (e: Exception) {
                actionMessage = "Couldn't schedule the recording. Please try again."
            }
        }
    }

    /** Cancels a scheduled recording, or stops one in progress. */
    fun cancelScheduledRecording(schedule: DvrSchedule) {
        viewModelScope.launch {
            try {
                graph.dvrScheduler.cancel(schedule.id)
                // Status comes from the schedule as passed in, so it reflects the state before
                // cancelling.
                actionMessage = if (schedule.status == DvrScheduleStatus.RECORDING) {
                    "Stopping recording of ${schedule.channel.name}…"
                } else {
                    "Scheduled recording cancelled"
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not shown as a failed cancel.
                throw e
            } catch (e: Exception) {
                actionMessage = "Couldn't cancel the scheduled recording. Please try again."
            }
        }
    }

    /**
     * Records [airing] on [channel] — or, when it's null, what's on now on the
     * playing channel. A still-running airing ends the recording at its padded
     * end; otherwise it runs until stopped. The outcome lands in [actionMessage].
     */
    fun recordNow(channel: XtLiveStream, airing: EpgProgram?) {
        // The playing channel's current program is used only when recording that same channel
        // live, not in catch-up. Otherwise the recording has no title and no planned end.
        val program = airing ?: nowProgram?.takeIf {
            playingChannel?.streamId == channel.streamId && !isCatchup
        }
        val now = System.currentTimeMillis()
        // If the airing is still running, stop at its end plus the post-padding.
        val autoStopMs =
            program?.takeIf { it.stopMs > now }?.let { it.stopMs + postPadMin * 60_000L } ?: 0L
        val request = RecordingManager.Request(
            accountKey = accountKey,
            accountName = source?.displayName.orEmpty(),
            channel = channel,
            title = program?.title.orEmpty(),
            plannedEndAt = autoStopMs,
        )
        // Shown at once and then replaced by the start result.
        actionMessage = "Starting recording…"
        viewModelScope.launch {
            actionMessage = when (val started = graph.recorder.start(request)) {
                is Outcome.Ok -> if (autoStopMs > 0) {
                    val end = java.text.SimpleDateFormat("h:mm a", java.util.Locale.getDefault())
                        .format(java.util.Date(autoStopMs))
                    "Recording ${channel.name} until $end"
                } else {
                    "Recording ${channel.name} until you stop it"
                }
                is Outcome.Err -> started.message
            }
        }
    }

    /** Stops an in-progress recording. */
    fun stopRecording(active: RecordingManager.Active) {
        actionMessage = "Stopping recording of ${active.request.channel.name}…"
        viewModelScope.launch {
            try {
                graph.dvrScheduler.stopRecording(active.id)
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not reported as a failed stop.
                throw e
            } catch (e: Exception) {
                actionMessage = "Couldn't stop the recording of ${active.request.channel.name}. " +
                    "Please try again."
            }
        }
    }

    /** Refreshes the source's streams, then bumps the play token so the player reloads. */
    fun retryPlaying() {
        // With nothing playing there is nothing to reload.
        if (playingChannel == null) return
        viewModelScope.launch {
            source?.refreshStreams()
            // Bumped only after the refresh finishes, so the reload sees the refreshed streams.
            // With no source, only the token changes.
            setPlayToken(playToken + 1)
        }
    }

    /** Zaps to the next (+1) / previous (-1) playable channel in [activeChannels]. */
    fun zap(delta: Int) {
        val n = activeChannels.size
        if (n == 0) return
        val unlocked = graph.parentalSession.unlocked.value
        // While the parental session is unlocked, no channel counts as blocked.
        val isBlocked: (Int) -> Boolean = { isLocked(activeChannels[it]) && !unlocked }
        // With nothing playing, the search starts from the last index when stepping forward and
        // from the first when stepping back.
        val fallback = if (delta >= 0) n - 1 else 0
        val next = when {
            playingIndex < 0 -> ParentalPolicy.nextPlayable(n, fallback, delta, isBlocked)
            else -> ParentalPolicy.nextPlayable(n, playingIndex, delta, isBlocked)
        } ?: return
        play(activeChannels[next])
    }

}
