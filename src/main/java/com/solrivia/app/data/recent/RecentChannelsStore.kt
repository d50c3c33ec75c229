package com.solrivia.app.data.recent

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solrivia.app.data.sync.SyncClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * A corrupt file is replaced with empty preferences, so recent channels reset instead of reads
 * failing.
 */
val Context.recentChannelsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "recent_channels",
    corruptionHandler = ReplaceFileCorruptionHandler(produceNewData = { emptyPreferences() }),
)

/**
 * Persists a per-account list of recently watched live channels in a dedicated
 * Preferences DataStore ([RecentChannel] serialised via kotlinx.serialization).
 * Newest first, de-duplicated and capped.
 *
 * On top of that it keeps a per-channel tombstone map (`"accountKey|streamId" →
 * deletedAt`) so a removal can propagate through sync instead of merging back;
 * the tombstone is dropped as soon as the channel is re-marked as recent.
 */
class RecentChannelsStore(
    private val context: Context,
    private val json: Json,
    private val syncClock: SyncClock,
) {
    private val keyEntries = stringPreferencesKey("entries")
    private val keyTombstones = stringPreferencesKey("tombstones")

    /** Flow of recent channels, newest first. */
    val channels: Flow<List<RecentChannel>> =
        context.recentChannelsDataStore.data.map { prefs ->
            decode(prefs[keyEntries]).sortedByDescending { it.lastWatchedAt }
        }

    suspend fun current(): List<RecentChannel> = channels.first()

    /** Upserts a channel at the front, de-dupes by (accountKey, streamId), capped per account. */
    suspend fun record(channel: RecentChannel) {
        context.recentChannelsDataStore.edit { prefs ->
            val existing = decode(prefs[keyEntries])
            val deduped = existing.filterNot {
                it.accountKey == channel.accountKey && it.streamId == channel.streamId
            }
            val next = capPerAccount(listOf(channel) + deduped)
            prefs[keyEntries] = json.encodeToString(ListSerializer(RecentChannel.serializer()), next)
            // Re-adding clears any prior tombstone so the channel stays present.
            val tomb = syncKey(channel.accountKey, channel.streamId)
            val tombs = decodeTombs(prefs[keyTombstones])
            // Only rewrites tombstones when one exists for this channel.
            if (tomb in tombs) {
                prefs[keyTombstones] = json.encodeToString(
                    MapSerializer(String.serializer(), Long.serializer()), tombs - tomb,
                )
            }
        }
    }

    suspend fun remove(accountKey: String, streamId: Int) {
        context.recentChannelsDataStore.edit { prefs ->
            val pruned = decode(prefs[keyEntries]).filterNot {
                it.accountKey == accountKey && it.streamId == streamId
            }
            prefs[keyEntries] = json.encodeToString(ListSerializer(RecentChannel.serializer()), pruned)
            // Adding the pair replaces any earlier tombstone for this channel, so a repeated
            // removal moves its time forward.
            val tombs = decodeTombs(prefs[keyTombstones]) + (syncKey(accountKey, streamId) to syncClock.now())
            prefs[keyTombstones] = json.encodeToString(
                MapSerializer(String.serializer(), Long.serializer()), boundTombs(tombs),
            )
        }
    }

    /** Clears recents (optionally only for one account) + tombstones for the cleared ones. */
    suspend fun clear(accountKey: String? = null) {
        context.recentChannelsDataStore.edit { prefs ->
            val all = decode(prefs[keyEntries])
            // A null accountKey puts every entry in toRemove, so each cleared channel gets a
            // tombstone.
            val (toRemove, keep) = all.partition { accountKey == null || it.accountKey == accountKey }
            // Only write when something was actually removed.
            if (toRemove.isEmpty()) return@edit
            prefs[keyEntries] = json.encodeToString(ListSerializer(RecentChannel.serializer()), keep)
            val now = syncClock.now()
            val tombs = decodeTombs(prefs[keyTombstones]) +
                toRemove.associate { syncKey(it.accountKey, it.streamId) to now }
            prefs[keyTombstones] = json.encodeToString(
                MapSerializer(String.serializer(), Long.serializer()), boundTombs(tombs),
            )
        }
    }

    /** Drops an account's recents AND its tombstones (used when the account is deleted). */
    suspend fun removeForAccount(accountKey: String) {
        context.recentChannelsDataStore.edit { prefs ->
            val pruned = decode(prefs[keyEntries]).filterNot { it.accountKey == accountKey }
            prefs[keyEntries] = json.encodeToString(ListSerializer(RecentChannel.serializer()), pruned)
            // Tombstones are matched by the text before the first '|', the same prefix syncKey
            // writes.
            prefs[keyTombstones] = json.encodeToString(
                MapSerializer(String.serializer(), Long.serializer()),
                decodeTombs(prefs[keyTombstones])
                    .filterKeys { it.substringBefore('|') != accountKey },
            )
        }
    }

    /**
     * This is a snapshot taken outside any edit and can go stale before applyPulled runs. The
     * timestamp check there accounts for that.
     */
    suspend fun tombstones(): Map<String, Long> =
        decodeTombs(context.recentChannelsDataStore.data.first()[keyTombstones])

    /**
     * Writes a merged recents list and drops the local tombstones that were pushed
     * with the same timestamp, atomically (one edit).
     */
    suspend fun applyPulled(
        pushedTombs: Map<String, Long>,
        merge: (List<RecentChannel>, Map<String, Long>) -> List<RecentChannel>,
    ) {
        context.recentChannelsDataStore.edit { prefs ->
            val local = decode(prefs[keyEntries])
            val localTombs = decodeTombs(prefs[keyTombstones])
            // Merge runs inside the edit on the stored list and tombstones, so a record or remove
            // can't land between the read and the write.
            val merged = merge(local, localTombs)
            prefs[keyEntries] = json.encodeToString(
                ListSerializer(RecentChannel.serializer()), capPerAccount(merged),
            )
            // A tombstone is dropped only if the push carried the same timestamp. A removal
            // repeated locally after the push has a newer time, so it stays until the next push.
            val settled = localTombs.filter { (k, v) -> pushedTombs[k] != v }
            prefs[keyTombstones] = json.encodeToString(
                MapSerializer(String.serializer(), Long.serializer()), boundTombs(settled),
            )
        }
    }

    /**
     * For example, account "a" and stream 42 give "a|42".
     */
    private fun syncKey(accountKey: String, streamId: Int): String = "$accountKey|$streamId"

    /**
     * Output is grouped by account in first-seen order, not sorted overall; the channels flow
     * sorts it again. Trimming uses lastWatchedAt, not list position, so a record with an older
     * time than 25 others of its account is dropped at once.
     */
    private fun capPerAccount(list: List<RecentChannel>): List<RecentChannel> =
        list.groupBy { it.accountKey }
            .flatMap { (_, entries) ->
                entries.sortedByDescending { it.lastWatchedAt }.take(MAX_PER_ACCOUNT)
            }

    /**
     * Missing or undecodable data reads as empty. The next write then replaces it.
     */
    private fun decode(raw: String?): List<RecentChannel> {
        if (raw == null) return emptyList()
        return runCatching {
            json.decodeFromString(ListSerializer(RecentChannel.serializer()), raw)
        }.getOrNull() ?: emptyList()
    }

    /**
     * Same fallback as decode: missing or malformed JSON gives an empty map.
     */
    private fun decodeTombs(raw: String?): Map<String, Long> {
        if (raw == null) return emptyMap()
        return runCatching {
            json.decodeFromString(
                MapSerializer(String.serializer(), Long.serializer()), raw,
            )
        }.getOrNull() ?: emptyMap()
    }

    /** Keeps the newest tombstones per account, then the newest overall. */
    private fun boundTombs(tombs: Map<String, Long>): Map<String, Long> =
        tombs.entries
            .groupBy { it.key.substringBefore('|') }
            .flatMap { (_, e) -> e.sortedByDescending { it.value }.take(MAX_TOMBSTONES_PER_ACCOUNT) }
            .sortedByDescending { it.value }
            .take(MAX_TOMBSTONES_TOTAL)
            .associate { it.key to it.value }

    private companion object {
        /**
         * With 25 per account, a 26th entry for one account evicts that account's oldest.
         */
        const val MAX_PER_ACCOUNT = 25
        const val MAX_TOMBSTONES_PER_ACCOUNT = 50
        const val MAX_TOMBSTONES_TOTAL = 1000
    }
}
