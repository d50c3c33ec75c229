package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.R
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.live.RecordOutcome
import com.solrivia.app.data.recent.RecentChannel
import com.solrivia.app.data.reminders.EpgReminder
import com.solrivia.app.data.reminders.EpgReminderDelivery
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LivePlayerViewModel : ViewModel() {
    private companion object {
        /** Playback time, in milliseconds, before a channel enters "Recently watched". */
        const val RECENT_MIN_WATCHED_MS = 15_000L
    }

    private var source: LiveSource? = null
    private lateinit var graph: AppGraph
    private lateinit var accountKey: String

    // --- Playback page: Recently watched (after 15 s of playback) ----------
    private var recentArmedToken = 0
    private var recentPlayedMs = 0L
    private var recentRecorded = false
    private var recentRecording = false

    /** Feed one playback tick. A channel change re-arms the counter; catch-up never counts.
     * Returns false once no more ticks are needed for the current playback. */
    fun onRecentTick(playing: Boolean, elapsedMs: Long): Boolean {
        if (isCatchup) return false
        // Captured so the write below can tell whether this playback is still the armed one when
        // it completes.
        val token = playToken
        // No channel yet: keep ticking, since nothing can be recorded.
        val channel = playingChannel ?: return true
        // A new play token means a new playback, so the played time and the recording flags start
        // over.
        if (recentArmedToken != token) {
            recentArmedToken = token
            recentPlayedMs = 0L; recentRecorded = false; recentRecording = false
        }
        if (recentRecorded) return false
        // Paused time is not counted, but ticks are still wanted.
        if (!playing) return true
        // With 1,000 ms ticks, the 15th playing tick reaches 15,000 ms and triggers the write.
        recentPlayedMs += elapsedMs
        if (recentPlayedMs >= RECENT_MIN_WATCHED_MS && !recentRecording) {
            // Blocks a second write while one is in flight; ticks keep returning true until it
            // succeeds.
            recentRecording = true
            // The order is taken when the threshold is crossed, before the write starts, so it
            // follows the order channels qualified rather than the order their writes finish.
            val lastOrder = graph.prefs.nextLastChannelOrder()
            viewModelScope.launch {
                val recorded = runCatching {
                    graph.recentChannels.record(RecentChannel(
                        accountKey = accountKey, liveStreamId = channel.streamId,
                        name = channel.name, streamIcon = channel.streamIcon, num = channel.num,
                        tvArchive = channel.tvArchive, categoryId = channel.categoryId,
                        watchedAtMs = graph.syncClock.now(),
                    ))
                }.isSuccess
                if (recorded) {
                    // A failure here must not undo the already-recorded entry.
                    runCatching {
                        graph.prefs.setLastChannel(accountKey, channel.streamId, lastOrder)
                    }
                }
                // Only clear the current attempt; a replacement channel may already be armed.
                if (recentArmedToken == token) {
                    // A failed write leaves recentRecorded false, so the next playing tick
                    // retries: the played time stays at or above the threshold.
                    if (recorded) recentRecorded = true
                    recentRecording = false
                }
            }
        }
        return true
    }

    // --- Playback page: Catch-up programs list -------------------------------
    // The loaded list, the channel it was loaded for, whether it's still loading, and the load error.
    var catchupChannel by mutableStateOf<XtLiveStream?>(null); private set
    var catchupList by mutableStateOf<List<EpgProgram>>(emptyList()); private set
    var catchupListLoading by mutableStateOf(false); private set
    var catchupListError by mutableStateOf<String?>(null); private set

    /** A short, transient line surfaced after an action (recorded / recording unavailable). */
    var actionMessage by mutableStateOf<String?>(null)
        internal set
    private var catchupJob: Job? = null

    /** True when [channel] can be watched back. */
    fun hasCatchup(channel: XtLiveStream): Boolean = source?.hasCatchup(channel) == true

    /** The earliest moment on [program]'s channel that can still be played back. */
    fun catchupWindowStartMs(program: EpgProgram): Long =
        source?.catchupWindowStartMs(program) ?: program.startMs

    /** True while [program] can be played back on [channel] at [nowMs]. */
    fun canCatchup(channel: XtLiveStream, program: EpgProgram, nowMs: Long): Boolean =
        source?.canCatchup(channel, program, nowMs) == true

    /** Loads a channel's catch-up programs from the current source. */
    fun loadCatchupList(channel: XtLiveStream) {
        val src = source ?: return
        if (!src.hasCatchup(channel)) return
        catchupChannel = channel
        // Cleared first so the previous channel's programs are never shown under this channel.
        catchupList = emptyList()
        catchupListError = null
        catchupListLoading = true
        catchupJob?.cancel()
        catchupJob = viewModelScope.launch {
            when (val r = outcomeOf { src.catchupPrograms(channel) }) {
                is Outcome.Ok -> {
                    // A later call for another channel replaces catchupChannel, so a stale result
                    // is dropped.
                    if (catchupChannel?.streamId == channel.streamId) {
                        catchupList = r.value
                    }
                }
                is Outcome.Err -> {
                    if (catchupChannel?.streamId == channel.streamId) {
                        catchupList = emptyList()
                        catchupListError = "Couldn't load catch-up programs. Close this list and try again."
                    }
                }
            }
            // Only the load for the shown channel may end its loading state.
            if (catchupChannel?.streamId == channel.streamId) {
                catchupListLoading = false
            }
        }
    }

    /** Asks the source to record [program] on [channel]; surfaces a clear message. */
    fun record(channel: XtLiveStream, program: EpgProgram) {
        val src = source ?: return
        viewModelScope.launch {
            val outcome: RecordOutcome? = run {
                val r = outcomeOf { src.scheduleRecording(channel, program) }
                when (r) {
                    is Outcome.Ok -> r.value
                    is Outcome.Err -> null
                }
            }
            // A failed call and a result without a message both fall back to this text.
            actionMessage = outcome?.message ?: "Recording isn't available for this account."
            // Only a successful request refreshes the scheduled recordings, after a 1,500 ms wait.
            if (outcome?.ok == true) {
                delay(1500L)
                loadScheduledRecordings()
            }
        }
    }

    fun clearActionMessage() { actionMessage = null }

    // --- Playback page: Reminders ------------------------------------------

    /**
     * Saves a reminder for [program] on [channel] and reports whether its alerts can be delivered.
     */
    fun addReminder(channel: XtLiveStream, program: EpgProgram, onSaved: () -> Unit) {
        viewModelScope.launch {
            try {
                graph.epgReminders.add(
                    EpgReminder(
                        accountKey = accountKey,
                        channelId = channel.streamId,
                        channelName = channel.name,
                        title = program.title,
                        startMs = program.startMs,
                        endMs = program.stopMs,
                        categoryId = channel.categoryId.ifBlank { selectedCategoryId?.takeUnless {
                            // The channel's own category is preferred. Otherwise the selected
                            // category is used unless it is the search pseudo-category, and if
                            // there is none the result is empty.
                            it == "__search__"
                        }.orEmpty() },
                    ),
                )
                // Notification permission is checked before exact alarms, so only the first
                // missing one is reported.
                actionMessage = when {
                    !EpgReminderDelivery.notificationsAllowed(graph.appContext) ->
                        "Reminder saved. Enable notifications for alerts outside ${graph.appContext.getString(R.string.app_name)}."
                    !EpgReminderDelivery.exactAllowed(graph.appContext) ->
                        "Reminder saved. Enable timely background reminders in this menu to avoid delayed alerts."
                    else -> "Reminder saved for two minutes before the show."
                }
                // Runs only after the reminder was saved.
                onSaved()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: IllegalArgumentException) {
                // This exception's message is shown as it stands.
                actionMessage = cause.message
            } catch (_: Exception) {
                actionMessage = "Couldn't save the reminder. Please try again."
            }
        }
    }

}
