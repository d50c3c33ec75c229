package com.solrivia.app.data.recordings

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** All scheduled recordings, plus the rules for adding, pruning and firing them. */
@Serializable
data class DvrScheduleState(
    val schedules: List<DvrSchedule> = emptyList(),
) {

    /**
     * A window's effective start: its own, pushed back past the end of any earlier window on
     * the same channel.
     */
    fun effectiveStartMs(s: DvrSchedule): Long {
        val blocking = schedules.filter {
            it.sameChannel(s) && it.id != s.id && it.startMs < s.startMs
        }
        var start = s.windowStartMs
        for (other in blocking.sortedBy { it.startMs }) {
            // This keeps the latest end among the earlier windows, not just the last one's, so a
            // long earlier window still pushes the start even if a shorter one comes between.
            if (other.windowEndMs > start) start = other.windowEndMs
        }
        return start
    }

    fun find(id: String): DvrSchedule? = schedules.firstOrNull { it.id == id }

    /** Adds a window, or throws with a user-facing reason. */
    fun add(
        s: DvrSchedule,
        nowMs: Long,
        maxConcurrent: Int,
        busy: List<DvrBusyWindow> = emptyList(),
    ): DvrScheduleState {
        require(s.isValid) { "This program has no usable guide times." }
        require(s.startMs > nowMs) { "This program has already started. Use Record now instead." }
        require(find(s.id) == null) {
            "${s.title.ifBlank { s.channel.name }} is already set to record."
        }
        // Only windows that have not ended count toward the limit, because ended ones are waiting
        // to be pruned.
        require(schedules.count { it.windowEndMs > nowMs } < MAX_SCHEDULES) {
            "You can schedule up to $MAX_SCHEDULES recordings. Cancel one first."
        }

        // Runtime fields are reset, so state left on the passed-in copy cannot carry into a new
        // entry.
        val entry = s.copy(
            status = DvrScheduleStatus.SCHEDULED,
            createdAt = nowMs,
            recordingId = "",
            startAttempts = 0,
            retryAtMs = 0L,
            lastError = "",
            interruptions = 0,
        )
        val updated = copy(schedules = (schedules + entry).sortedBy { it.startMs })

        val samePrograms = updated.schedules.filter {
            it.sameChannel(s) && it.status == DvrScheduleStatus.SCHEDULED
        }
        // Adding an earlier window can push a later one on this channel until its effective start
        // reaches its window end, so that it would never record; the message then names that other
        // window rather than the one being added.
        val blocking = samePrograms.firstOrNull {
            updated.effectiveStartMs(it) >= it.windowEndMs
        }
        require(blocking == null) {
            "${(blocking ?: s).let { it.title.ifBlank { it.channel.name } }} would be covered by another recording of this channel."
        }

        val clash = updated.conflictsFor(s, nowMs, maxConcurrent, busy)
        require(clash.isEmpty()) {
            "Up to $maxConcurrent recordings can run at once, and this overlaps ${clash.joinToString(", ")}."
        }
        return updated
    }

    /** The titles of the windows that would exceed the tuner count while [schedule] runs. */
    private fun conflictsFor(
        schedule: DvrSchedule,
        nowMs: Long,
        maxConcurrent: Int,
        busy: List<DvrBusyWindow>,
    ): List<String> {
        // A window reduced to what overlap arithmetic needs.
        data class W(val title: String, val start: Long, val end: Long)

        // The candidate starts where it would actually start: after the window before it on the
        // same channel.
        val candidate = W(
            schedule.title, effectiveStartMs(schedule), schedule.windowEndMs,
        )

        // Windows that have already ended take no tuner. The candidate's own id is skipped so it
        // is not counted twice.
        val peers = schedules
            .filter { it.id != schedule.id && it.windowEndMs > nowMs }
            .map {
                val title = it.title.ifBlank { it.channel.name }
                // A window that is already recording counts from its own window start.
                val start = if (it.status == DvrScheduleStatus.RECORDING) it.windowStartMs
                    else effectiveStartMs(it)
                W(title, start, it.windowEndMs)
            }
        val scheduled = peers + busy.map { W(it.title, it.startMs, it.endMs) }
        // Windows are half-open, so one ending exactly when the candidate starts does not overlap
        // it.
        val overlapping = scheduled.filter { it.start < candidate.end && candidate.start < it.end }

        // The number of live streams only changes where a window starts, so checking the
        // candidate's start and every overlapping start inside it is enough.
        val points = (listOf(candidate.start) + overlapping.map { it.start }
            .filter { it > candidate.start && it < candidate.end })
            .distinct()
        for (point in points) {
            val live = overlapping.filter { it.start <= point && point < it.end }
            // The +1 counts the candidate itself: with maxConcurrent 2, two live peers at a point
            // make three streams, which is a clash.
            if (live.size + 1 > maxConcurrent) return live.map { it.title }
        }
        return emptyList()
    }

    fun remove(id: String): DvrScheduleState =
        copy(schedules = schedules.filterNot { it.id == id })

    /** Windows whose start time has passed and are waiting for the service to record them. */
    fun due(nowMs: Long): List<DvrSchedule> = schedules.filter {
        // A window waiting after busy or startFailed is held back until its retryAtMs.
        it.status == DvrScheduleStatus.SCHEDULED &&
            effectiveStartMs(it) <= nowMs &&
            nowMs < it.windowEndMs &&
            it.retryAtMs <= nowMs
    }

    /** Scheduled windows that have now passed entirely without being started. */
    fun missed(nowMs: Long): List<DvrSchedule> = schedules.filter {
        it.status == DvrScheduleStatus.SCHEDULED && it.windowEndMs <= nowMs
    }

    /**
     * Drops windows that can no longer do anything, and windows whose account is not in
     * [accounts]. A recording outlives its window by a grace period; one that is still running
     * is always kept.
     */
    fun prune(
        nowMs: Long,
        accounts: Set<String>,
        running: Set<String> = emptySet(),
    ): DvrScheduleState {
        val kept = schedules.filter { schedule ->
            val inFlight = schedule.status == DvrScheduleStatus.RECORDING &&
                schedule.recordingId in running
            val current = schedule.isValid && schedule.accountKey in accounts
            // A window still running is kept even if its account was removed or its times became
            // invalid.
            inFlight || (current && when (schedule.status) {
                DvrScheduleStatus.SCHEDULED -> schedule.windowEndMs > nowMs
                DvrScheduleStatus.RECORDING -> schedule.windowEndMs + FINALIZE_GRACE_MS > nowMs
            })
        }
        // If an id appears twice, only its first entry is kept.
        return copy(schedules = kept.distinctBy { it.id })
    }

    fun markRecording(id: String, recordingId: String): DvrScheduleState = update(id) {
        it.copy(status = DvrScheduleStatus.RECORDING, recordingId = recordingId,
            retryAtMs = 0L, lastError = "")
    }

    /** The tuners are busy: try again in 15 seconds. */
    fun busy(id: String, reason: String, nowMs: Long): DvrScheduleState = update(id) {
        it.copy(retryAtMs = nowMs + 15_000L, lastError = reason)
    }

    /**
     * Records that a start attempt failed; the next attempt comes a minute later. After three
     * failures, on a permanent failure, or when the next attempt would land within the last
     * 30 seconds of the window, the window is dropped and returned so the UI can say so.
     */
    fun startFailed(id: String, error: String, nowMs: Long, permanent: Boolean = false): DvrStartFailure {
        val current = find(id) ?: return DvrStartFailure(this, null)
        val attempts = current.startAttempts + 1
        val nextRetry = nowMs + 60_000L
        val exhausted = permanent ||
            attempts >= 3 ||
            nextRetry >= current.windowEndMs - 30_000L
        val updated = current.copy(startAttempts = attempts, retryAtMs = nextRetry, lastError = error)
        return if (exhausted) {
            DvrStartFailure(state = remove(id), gaveUp = updated)
        } else {
            DvrStartFailure(state = update(id) { updated }, gaveUp = null)
        }
    }

    /**
     * Deals with a window that was still marked as recording when the app is launched again:
     * it is put back to scheduled, or dropped once it is nearly over or was interrupted three
     * times.
     */
    fun recoverOrphan(id: String, nowMs: Long): DvrStartFailure {
        val current = find(id) ?: return DvrStartFailure(this, null)
        // A nearly finished window is removed without a dropped entry, so no message is shown for
        // it.
        if (nowMs >= current.windowEndMs - 30_000L) {
            return DvrStartFailure(remove(id), null)
        }
        if (current.interruptions >= 3) return DvrStartFailure(
            remove(id),
            gaveUp = current.copy(
                lastError = "the app was closed while it was recording",
            ),
        )
        val updated = current.copy(
            status = DvrScheduleStatus.SCHEDULED,
            recordingId = "",
            startAttempts = 0,
            retryAtMs = 0L,
            lastError = "",
            interruptions = current.interruptions + 1,
        )
        return DvrStartFailure(update(id) { updated }, gaveUp = null)
    }

    /** When to wake the service again. Active recordings are re-armed while they record. */
    fun nextAlarmMs(nowMs: Long): Long? = schedules.map {
        when (it.status) {
            // A window that is already due is checked again a minute later.
            DvrScheduleStatus.SCHEDULED -> maxOf(effectiveStartMs(it), it.retryAtMs).let { at ->
                when {
                    // A start at or past the window end is clamped to the end, so the service
                    // wakes when the window becomes missed.
                    at >= it.windowEndMs -> it.windowEndMs
                    at <= nowMs -> nowMs + 60_000L
                    else -> at
                }
            }
            // While recording, the service wakes at least every five minutes and no later than the
            // end of the grace period.
            DvrScheduleStatus.RECORDING -> minOf(
                it.windowEndMs + FINALIZE_GRACE_MS,
                nowMs + 300_000L,
            )
        }
    }.filter { it > nowMs }.minOrNull()

    private fun update(id: String, change: (DvrSchedule) -> DvrSchedule): DvrScheduleState =
        copy(schedules = schedules.map { if (it.id == id) change(it) else it })

    fun encode(): String = json.encodeToString(this)

    companion object {
        const val MAX_SCHEDULES = 100

        /** How long a recording may run past its window before prune drops it. */
        const val FINALIZE_GRACE_MS = 5 * 60_000L

        // Stored state with fields this class no longer has still decodes.
        private val json = Json { ignoreUnknownKeys = true }

        fun decode(raw: String?): DvrScheduleState {
            if (raw == null) return DvrScheduleState()
            // A corrupt or incompatible string yields an empty schedule instead of an exception,
            // so stored windows are lost.
            return runCatching { json.decodeFromString<DvrScheduleState>(raw) }
                .getOrDefault(DvrScheduleState())
        }
    }
}
