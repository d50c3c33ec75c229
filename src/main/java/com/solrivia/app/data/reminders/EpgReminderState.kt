package com.solrivia.app.data.reminders

import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Whole-document EPG reminder state.
 */
@Serializable
data class EpgReminderState(
    val reminders: List<EpgReminder> = emptyList(),
    val pendingWatch: EpgReminderAction? = null,
    /**
     * Delete tombstones for sync: syncKey → deletion time. Bounded to the
     * newest [MAX_TOMBSTONES] entries.
     */
    val tombstones: Map<String, Long> = emptyMap()
) {
    /**
     * Drop entries that ended, are malformed, or belong to accounts no longer
     * signed in. A pending action is retained only when its exact record
     * survived the same pruning.
     */
    fun prune(nowMs: Long, accounts: Set<String>): EpgReminderState {
        // Filtering runs before distinctBy, so for a duplicated id the first surviving record
        // wins.
        val retained = reminders
            .filter { it.isValid && it.stopMs > nowMs && it.accountKey in accounts }
            .distinctBy { it.id }
        // The generation must match too, so an action prepared for a replaced request is dropped.
        val pending = pendingWatch?.takeIf { action ->
            retained.any { it.id == action.id && it.generation == action.generation }
        }
        return copy(reminders = retained, pendingWatch = pending)
    }

    fun add(
        reminder: EpgReminder,
        nowMs: Long,
        addedAtMs: Long = nowMs
    ): EpgReminderState {
        require(reminder.isValid && reminder.startMs > nowMs) {
            "Choose a program that hasn't started yet."
        }
        require(reminder.categoryId.isNotBlank()) {
            "Open this channel from a category before saving a reminder."
        }
        // Ended reminders and any earlier record with this id are left out, so re-adding a program
        // replaces it and doesn't count against the cap.
        val active = reminders
            .filter { it.stopMs > nowMs && it.id != reminder.id }
        require(active.size < MAX_REMINDERS) {
            "You can save up to $MAX_REMINDERS reminders. Remove one first."
        }
        // The old pending action would point at the generation being replaced.
        val pending = pendingWatch?.takeIf { it.id != reminder.id }
        // Every add gets a fresh generation, so callbacks for an earlier
        // request of the same program can't consume this one.
        val stored = reminder.copy(
            generation = UUID.randomUUID().toString(),
            addedAt = addedAtMs,
            // A new request starts with fresh delivery state.
            notified = false,
            deliveryAttempts = 0,
            lastDeliveryAttemptMs = 0L
        )
        return copy(
            reminders = (active + stored).sortedBy { it.startMs },
            pendingWatch = pending,
            // re-adding the same program cancels its delete tombstone
            tombstones = tombstones - reminder.syncKey
        )
    }

    fun remove(id: String): EpgReminderState = copy(
        reminders = reminders.filterNot { it.id == id },
        pendingWatch = pendingWatch?.takeIf { it.id != id }
    )

    /**
     * Removes only the record with this exact generation, so a callback for an
     * earlier request can't remove a newer reminder for the same program.
     */
    fun removeGeneration(id: String, generation: String): EpgReminderState = copy(
        reminders = reminders.filterNot {
            it.id == id && it.generation == generation
        },
        pendingWatch = pendingWatch?.takeIf {
            it.id != id || it.generation != generation
        }
    )

    /**
     * Record a deletion for sync.
     */
    fun tombstone(syncKey: String, nowMs: Long): EpgReminderState =
        copy(tombstones = boundTombstones(tombstones + (syncKey to nowMs)))

    /**
     * Replace the list with a sync merge result: deduplicated by id, capped to
     * the [MAX_REMINDERS] most recently added and ordered by start time. The
     * kept tombstones are bounded the same way as local ones.
     */
    fun withSync(
        merged: List<EpgReminder>,
        keptTombstones: Map<String, Long>
    ): EpgReminderState = copy(
        reminders = merged
            .distinctBy { it.id }
            .sortedByDescending { it.addedAt }
            .take(MAX_REMINDERS)
            .sortedBy { it.startMs },
        tombstones = boundTombstones(keptTombstones)
    )

    fun requestWatch(id: String, generation: String): EpgReminderState {
        val match = reminders.firstOrNull {
            // Same rule as add: a reminder without a category can't be opened, and the state stays
            // unchanged.
            it.id == id && it.generation == generation && it.categoryId.isNotBlank()
        } ?: return this
        return copy(
            pendingWatch = EpgReminderAction(match.id, match.generation)
        )
    }

    /**
     * Data class equality compares both id and generation.
     */
    fun completeWatch(action: EpgReminderAction): EpgReminderState =
        // Clear only the exact record that was prepared to open.
        if (pendingWatch == action) removeGeneration(action.id, action.generation) else this

    fun notified(id: String): EpgReminderState = copy(
        reminders = reminders.map { if (it.id == id) it.copy(notified = true) else it }
    )

    /**
     * Every record with this id is counted; after 4 failures nextAlarmMs stops scheduling retries.
     */
    fun deliveryFailed(id: String, nowMs: Long): EpgReminderState = copy(
        reminders = reminders.map {
            if (it.id == id) {
                it.copy(
                    deliveryAttempts = it.deliveryAttempts + 1,
                    lastDeliveryAttemptMs = nowMs
                )
            } else it
        }
    )

    internal fun deliveryResult(
        id: String,
        result: EpgNotificationResult,
        nowMs: Long
    ): EpgReminderState = when (result) {
        EpgNotificationResult.POSTED -> notified(id)
        // Blocked notifications don't count as a failed delivery attempt.
        EpgNotificationResult.BLOCKED -> this
        EpgNotificationResult.FAILED -> deliveryFailed(id, nowMs)
    }

    /**
     * The next instant at which the schedule needs attention: an upcoming
     * alert, a delivery retry (5 minutes apart, fewer than 4 attempts, never
     * past the program's end), or the program's end. Null when nothing lies
     * ahead.
     */
    fun nextAlarmMs(nowMs: Long): Long? {
        val candidates = reminders.map { reminder ->
            when {
                !reminder.notified && reminder.alertAtMs > nowMs ->
                    reminder.alertAtMs

                !reminder.notified &&
                    reminder.isDue(nowMs) &&
                    reminder.deliveryAttempts < 4 -> {
                    // A recent attempt (within 5 minutes) schedules the retry 5 minutes after it;
                    // otherwise the retry is 5 minutes from now. Zero means never attempted, and a
                    // stamp later than nowMs is ignored. Example: last attempt 1_000_000, now
                    // 1_120_000, retry at 1_300_000.
                    val retryDue = if (
                        reminder.lastDeliveryAttemptMs in 1..nowMs &&
                        nowMs - reminder.lastDeliveryAttemptMs < 300_000L
                    ) {
                        reminder.lastDeliveryAttemptMs + 300_000L
                    } else {
                        nowMs + 300_000L
                    }
                    // A retry never lands after the program ends.
                    minOf(reminder.stopMs, retryDue)
                }

                else -> reminder.stopMs
            }
        }
        // Candidates at or before nowMs are dropped, so an ended program never triggers an
        // immediate alarm.
        return candidates.filter { it > nowMs }.minOrNull()
    }

    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        const val MAX_REMINDERS = 200
        /** Upper bound on kept tombstones. */
        private const val MAX_TOMBSTONES = 200

        // Fields this class doesn't know are skipped instead of failing the whole decode.
        private val json = Json { ignoreUnknownKeys = true }

        // Keeps the entries with the newest deletion times.
        private fun boundTombstones(t: Map<String, Long>): Map<String, Long> =
            if (t.size <= MAX_TOMBSTONES) t
            else t.entries.sortedByDescending { it.value }
                .take(MAX_TOMBSTONES).associate { it.key to it.value }

        /** Missing or unreadable data becomes empty. */
        fun decode(raw: String?): EpgReminderState =
            runCatching { raw?.let { json.decodeFromString(serializer(), it) } }
                .getOrNull()?.migrateAddedAt() ?: EpgReminderState()

        /**
         * Records without an addedAt get the fixed sentinel 1 rather than a
         * decode-time stamp, so repeated decodes give the same result.
         */
        private fun EpgReminderState.migrateAddedAt(): EpgReminderState {
            // Returns the same instance when nothing needs migrating.
            if (reminders.none { it.addedAt <= 0L }) return this
            return copy(
                reminders = reminders.map {
                    if (it.addedAt <= 0L) it.copy(addedAt = 1L) else it
                }
            )
        }
    }
}
