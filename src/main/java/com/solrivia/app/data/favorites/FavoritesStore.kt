package com.solrivia.app.data.favorites

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.SourceKind
import com.solrivia.app.data.sync.SyncClock
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * On-device favorites cache — channels, movies, and series — persisted as JSON in
 * Preferences DataStore via kotlinx.serialization. Each entry carries an update clock and a
 * local un-favorite records a delete tombstone, so a sync round can merge by last write.
 */
class FavoritesStore(
    private val context: Context,
    private val json: Json,
    /** Clock used for the update times of entries and tombstones. */
    private val syncClock: SyncClock,
) {

    /**
     * These key names are what is persisted on disk, so renaming one makes previously stored data
     * unreadable under the new key.
     */
    internal val keyChannels = stringPreferencesKey("channels")
    internal val keyTitles = stringPreferencesKey("titles")
    private val keyTitleTombs = stringPreferencesKey("title_tombstones")
    private val keyChannelTombs = stringPreferencesKey("channel_tombstones")

    /** Cap on stored favorites of each kind. */
    private val maxEach = 200

    /** Cap on persisted tombstones of each kind. */
    private val maxTombstones = 300

    /** Composite sync identity for a VOD title (source|sourceAccountId|id). */
    private fun syncTitleKey(item: ContentItem) = "${item.source}|${item.sourceAccountId.orEmpty()}|${item.id}"

    /** Composite sync identity for a channel row (accountKey|streamId) — keeps tombstones keyed
     *  per-account so two accounts with the same stream id can't collide. */
    private fun channelSyncKey(accountKey: String, streamId: Int) = "$accountKey|$streamId"

    /** Decode a `key→updatedAt` tombstone map, defaulting to empty on missing/corrupt. */
    private fun decodeTombs(raw: String?): Map<String, Long> =
        raw?.let { runCatching { json.decodeFromString<Map<String, Long>>(it) }.getOrNull() }
            ?: emptyMap()

    /** Keeps only the newest [maxTombstones] tombstones. */
    private fun Map<String, Long>.bounded(): Map<String, Long> =
        entries.sortedByDescending { it.value }.take(maxTombstones).associate { it.key to it.value }

    /** Decode a serialized array, decoding each element independently and skipping any that don't
     *  parse, so one corrupt row doesn't make the whole list read as absent. */
    private fun <T : Any> decodeArray(raw: String?, one: (JsonElement) -> T?): List<T> {
        // A value that is missing or not a JSON array reads as an empty list. Otherwise each
        // element is decoded on its own and failures are dropped.
        val arr = raw?.let { runCatching { json.decodeFromString<JsonArray>(it) }.getOrNull() }
        return arr?.mapNotNull { one(it) } ?: emptyList()
    }

    /**
     * Rows skipped here are also left out of the next write, so a write that follows a read
     * removes unreadable rows permanently.
     */
    internal fun decodeChannels(raw: String?): List<FavoriteChannel> =
        decodeArray(raw) { runCatching { json.decodeFromJsonElement<FavoriteChannel>(it) }.getOrNull() }

    /** Favorite movies/series. Decoded per element like [decodeChannels]. */
    internal fun decodeTitles(raw: String?): List<ContentItem> =
        decodeArray(raw) { runCatching { json.decodeFromJsonElement<ContentItem>(it) }.getOrNull() }

    /**
     * This re-decodes on every DataStore emission, including changes to other keys such as
     * tombstones or a CloudTV base.
     */
    val channels: Flow<List<FavoriteChannel>> = context.favoritesDataStore.data.map {
        decodeChannels(it[keyChannels])
    }

    val titles: Flow<List<ContentItem>> = context.favoritesDataStore.data.map {
        decodeTitles(it[keyTitles])
    }

    /** Toggles a channel favorite (keyed by accountKey+streamId); returns the new favorite state. */
    suspend fun toggleChannel(fav: FavoriteChannel): Boolean =
        writeChannel(fav, desired = null)

    /** Sets the favorite state explicitly instead of toggling: adds [fav] if [favorite] and absent,
     *  removes it if not [favorite] and present, and does nothing if already in that state. */
    suspend fun setChannelFavorite(fav: FavoriteChannel, favorite: Boolean) {
        writeChannel(fav, favorite)
    }

    /** Shared channel write: computes the desired state (null = toggle → `!exists`) and applies add/
     *  remove, returning the resulting favorite state. Keyed by the (accountKey, streamId) pair. */
    private suspend fun writeChannel(fav: FavoriteChannel, desired: Boolean?): Boolean {
        // This is assigned inside the edit block and read only after edit returns.
        var newState = false
        context.favoritesDataStore.edit {
            val current = decodeChannels(it[keyChannels])
            val exists = current.any { c -> c.accountKey == fav.accountKey && c.streamId == fav.streamId }
            // A null desired state means toggle. An explicit value may already match the current
            // state.
            val target = desired ?: !exists
            newState = target
            // Returning early writes nothing, so neither the list nor the tombstones change. The
            // returned state is still the target.
            if (target == exists) return@edit
            val newList = if (exists) {
                current.filterNot { c -> c.accountKey == fav.accountKey && c.streamId == fav.streamId }
            } else {
                // The new row goes first in its account's bucket; the bucket is capped only
                // while the account has no CloudTV sync base.
                val (account, other) = current.partition { c -> c.accountKey == fav.accountKey }
                // Every new row is stamped at add time so the last-write merge can order it
                // against remote entries.
                val withNew = listOf(fav.copy(addedAt = syncClock.now())) + account
                (if (!it.contains(keyCloudTvBase(fav.accountKey))) withNew.take(maxEach) else withNew) + other
            }
            it[keyChannels] = json.encodeToString(ListSerializer(FavoriteChannel.serializer()), newList)
            // Record/clear a local-delete tombstone.
            val ck = channelSyncKey(fav.accountKey, fav.streamId)
            val tombs = decodeTombs(it[keyChannelTombs])
            // Removing a row records a tombstone at the current time, and the tombstone map is
            // trimmed to the newest entries. Re-adding the row deletes its tombstone, so the newer
            // add wins.
            val newTombs = if (exists) (tombs + (ck to syncClock.now())).bounded() else tombs - ck
            it[keyChannelTombs] = json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), newTombs)
        }
        return newState
    }

    /**
     * Reorders one account's favorited channels: [orderedStreamIds] (the new top-down order) gets
     * ranks 1..n, channels of the account missing from it get rank 0. Other accounts' rows are
     * untouched.
     */
    suspend fun reorderChannels(accountKey: String, orderedStreamIds: List<Int>) {
        // Ranks start at 1 so that 0 can mean unordered. If a stream id repeats, associate keeps
        // its last position; for example, [7, 3, 7] gives 7→3 and 3→2.
        val rankById = orderedStreamIds.withIndex().associate { (i, sid) -> sid to (i + 1) }
        context.favoritesDataStore.edit {
            val current = decodeChannels(it[keyChannels])
            val newList = current.map { c ->
                if (c.accountKey != accountKey) return@map c
                // Channels of this account that are absent from the order are reset to rank 0
                // rather than keeping their old rank.
                val newRank = rankById[c.streamId] ?: 0
                // Only copy the row when the rank actually changes.
                if (newRank == c.rank) c else c.copy(rank = newRank)
            }
            it[keyChannels] = json.encodeToString(ListSerializer(FavoriteChannel.serializer()), newList)
        }
    }

    /** Favorite title id (movie/series). Namespaced by source + account. */
    internal fun titleId(item: ContentItem) = "${item.source}|${item.sourceAccountId}|${item.id}"

    fun isTitleFavorite(item: ContentItem): Flow<Boolean> {
        val id = titleId(item)
        return titles.map { list -> list.any { titleId(it) == id } }
    }

    suspend fun toggleTitle(item: ContentItem): Boolean {
        val id = titleId(item)
        var newState = false
        context.favoritesDataStore.edit {
            val current = decodeTitles(it[keyTitles])
            val exists = current.any { c -> titleId(c) == id }
            // The newest title goes first, so the cap in take(maxEach) drops the oldest entries at
            // the end.
            val newList = if (exists) current.filterNot { c -> titleId(c) == id }
                          else (listOf(item.copy(favoritedAt = syncClock.now())) + current.filterNot { c -> titleId(c) == id }).take(maxEach)
            newState = !exists
            it[keyTitles] = json.encodeToString(ListSerializer(ContentItem.serializer()), newList)
            // Record/clear a local-delete tombstone.
            val tk = syncTitleKey(item)
            val tombs = decodeTombs(it[keyTitleTombs])
            // This follows the same tombstone rule as channels: set on remove, cleared on re-add.
            val newTombs = if (exists) (tombs + (tk to syncClock.now())).bounded() else tombs - tk
            it[keyTitleTombs] = json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), newTombs)
        }
        return newState
    }

    /** Current local favorite titles/channels + tombstones. */
    suspend fun currentTitles(): List<ContentItem> = titles.first()
    suspend fun currentChannels(): List<FavoriteChannel> = channels.first()
    suspend fun titleTombstones(): Map<String, Long> =
        decodeTombs(context.favoritesDataStore.data.first()[keyTitleTombs])
    suspend fun channelTombstones(): Map<String, Long> =
        decodeTombs(context.favoritesDataStore.data.first()[keyChannelTombs])

    /**
     * Commits the merged favorites lists of a sync round in one edit that re-reads the current
     * local lists and tombstones. A tombstone is dropped only if it still equals the value that
     * was pushed; anything else is newer local state and is kept for the next round.
     */
    suspend fun applyPulled(
        pushedTitleTombs: Map<String, Long>,
        pushedChannelTombs: Map<String, Long>,
        mergeTitles: (List<ContentItem>, Map<String, Long>) -> List<ContentItem>,
        mergeChannels: (List<FavoriteChannel>, Map<String, Long>) -> List<FavoriteChannel>,
    ) {
        context.favoritesDataStore.edit {
            // Titles.
            val localTitles = decodeTitles(it[keyTitles])
            val curTitleTombs = decodeTombs(it[keyTitleTombs])
            // The merged titles are sorted newest first before capping, so the oldest favoritedAt
            // values are dropped.
            it[keyTitles] = json.encodeToString(
                ListSerializer(ContentItem.serializer()),
                mergeTitles(localTitles, curTitleTombs)
                    .sortedByDescending { t -> t.favoritedAt }.take(maxEach),
            )
            // A tombstone is kept when it was not pushed (the lookup gives null) or when it
            // changed after the push. For example, if 1000 was pushed and the local value is now
            // 1500, it is kept.
            val titleTombs = curTitleTombs.filter { (k, v) -> pushedTitleTombs[k] != v }.bounded()
            it[keyTitleTombs] = json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), titleTombs)
            // Channels.
            val localChannels = decodeChannels(it[keyChannels])
            val curChanTombs = decodeTombs(it[keyChannelTombs])
            // This cap covers the whole channel list across all accounts, including buckets that
            // have a CloudTV base.
            it[keyChannels] = json.encodeToString(
                ListSerializer(FavoriteChannel.serializer()),
                mergeChannels(localChannels, curChanTombs)
                    .sortedByDescending { c -> c.addedAt }
                    .take(maxEach),
            )
            // This uses the same retention rule as the title tombstones above.
            val channelTombs = curChanTombs.filter { (k, v) -> pushedChannelTombs[k] != v }.bounded()
            it[keyChannelTombs] = json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), channelTombs)
        }
    }

    // --- CloudTV tracking persistence -------------------------

    /** 'ct_base|<accountKey>' — the stream ids committed in the last CloudTV sync for this account. */
    private fun keyCloudTvBase(accountKey: String) = stringPreferencesKey("ct_base|$accountKey")

    suspend fun cloudTvSyncBase(accountKey: String): Set<Int>? {
        // A null result means no CloudTV base has been stored for this account.
        val raw = context.favoritesDataStore.data.first()[keyCloudTvBase(accountKey)] ?: return null
        // A base that cannot be decoded also reads as null, the same as an absent one.
        return runCatching { json.decodeFromString<List<Int>>(raw).toSet() }.getOrNull()
    }

    suspend fun clearCloudTvSyncBase(accountKey: String) {
        // Without a base, manual adds in this account are capped at maxEach again.
        context.favoritesDataStore.edit { it.remove(keyCloudTvBase(accountKey)) }
    }

    // --- CloudTV tracking --------------------------------------

    private fun storeCloudTvRows(
        prefs: MutablePreferences,
        accountKey: String,
        bucketRows: List<FavoriteChannel>,
        others: List<FavoriteChannel>,
        committedStreamIds: Set<Int>,
    ) {
        // The account's rows are written ahead of all other accounts' rows, which moves this
        // bucket to the front of the list.
        prefs[keyChannels] = json.encodeToString(
            ListSerializer(FavoriteChannel.serializer()),
            bucketRows + others,
        )
        // The tracking snapshot: the stream ids committed for this account.
        prefs[keyCloudTvBase(accountKey)] =
            json.encodeToString(ListSerializer(Int.serializer()), committedStreamIds.toList())
    }

    /**
     * Commits a partial CloudTV reconcile (removals + new adds) in one edit that re-reads the
     * fresh bucket. Kept rows are stored unchanged; new adds go first, stamped with the current
     * time. Removed ids get a delete tombstone, added ids lose theirs.
     */
    suspend fun reconcileCloudTvChannels(
        accountKey: String,
        adds: List<FavoriteChannel>,
        removeIds: Set<Int>,
        committedIds: Set<Int>,
    ) {
        context.favoritesDataStore.edit {
            // A single timestamp is shared by every add and tombstone in this edit.
            val now = syncClock.now()
            val current = decodeChannels(it[keyChannels])
            val bucket = current.filter { c -> c.accountKey == accountKey }
            val others = current.filter { c -> c.accountKey != accountKey }
            val kept = bucket.filter { c -> c.streamId !in removeIds }
            val keptIds = kept.map { it.streamId }.toSet()
            // Adds for other accounts are ignored, ids already kept are not duplicated, and an id
            // that is both added and removed stays removed. The first add per stream id wins.
            val liveAdds = adds.filter { c ->
                c.accountKey == accountKey && c.streamId !in keptIds && c.streamId !in removeIds
            }.distinctBy { it.streamId }
                .map { it.copy(addedAt = now) }
            // New adds go ahead of the kept rows, and the kept rows keep their rank and addedAt.
            val newBucket = liveAdds + kept
            storeCloudTvRows(it, accountKey, newBucket, others, committedIds)

            val newTombs = decodeTombs(it[keyChannelTombs]).toMutableMap()
            // Every id in removeIds gets a tombstone, even one that had no row in the bucket.
            removeIds.forEach { sid -> newTombs[channelSyncKey(accountKey, sid)] = now }
            liveAdds.forEach { c -> newTombs.remove(channelSyncKey(accountKey, c.streamId)) }
            it[keyChannelTombs] = json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), newTombs.bounded())
        }
    }

    /**
     * Replaces the account's whole bucket with [rows] (deduplicated by stream id), keeping the
     * existing rank of each stream id. Tombstones of the rows that are now live are cleared.
     */
    suspend fun replaceCloudTvChannels(accountKey: String, rows: List<FavoriteChannel>) {
        context.favoritesDataStore.edit {
            val now = syncClock.now()
            val current = decodeChannels(it[keyChannels])
            val others = current.filter { c -> c.accountKey != accountKey }
            val existingRanks = current
                .filter { c -> c.accountKey == accountKey }
                .associate { c -> c.streamId to c.rank }
            // Every row is restamped with the current time, including rows that already existed. A
            // stream id with no existing row gets rank 0.
            val newBucket = rows.filter { c -> c.accountKey == accountKey }
                .distinctBy { it.streamId }
                .map { c -> c.copy(addedAt = now, rank = existingRanks[c.streamId] ?: 0) }
            // The committed base becomes exactly the set of stream ids in the new bucket.
            storeCloudTvRows(it, accountKey, newBucket, others, newBucket.map { c -> c.streamId }.toSet())

            val newTombs = decodeTombs(it[keyChannelTombs]).toMutableMap()
            newBucket.forEach { c -> newTombs.remove(channelSyncKey(accountKey, c.streamId)) }
            it[keyChannelTombs] = json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), newTombs.bounded())
        }
    }

    /**
     * Drops all favorites tied to [accountKey] (channels and titles sourced from it) and its
     * CloudTV tracking base. No tombstones are written.
     */
    suspend fun removeForAccount(accountKey: String) {
        // Existing tombstones for this account are left in place.
        context.favoritesDataStore.edit {
            val keptChannels = decodeChannels(it[keyChannels]).filter { c -> c.accountKey != accountKey }
            it[keyChannels] = json.encodeToString(ListSerializer(FavoriteChannel.serializer()), keptChannels)
            // Titles are matched on sourceAccountId equal to the account key, so titles with a
            // null account are kept.
            val keptTitles = decodeTitles(it[keyTitles]).filter { t -> t.sourceAccountId != accountKey }
            it[keyTitles] = json.encodeToString(ListSerializer(ContentItem.serializer()), keptTitles)
            it.remove(keyCloudTvBase(accountKey))
        }
    }

    /**
     * Removes all locally-cached Emby favorite titles (movies, series and episodes).
     */
    suspend fun removeEmbyTitles() {
        context.favoritesDataStore.edit {
            // Titles from all other sources are kept, and no tombstones are recorded for the
            // removed ones.
            val kept = decodeTitles(it[keyTitles]).filter { t ->
                t.source != SourceKind.EMBY_MOVIE &&
                    t.source != SourceKind.EMBY_SERIES &&
                    t.source != SourceKind.EMBY_EPISODE
            }
            it[keyTitles] = json.encodeToString(ListSerializer(ContentItem.serializer()), kept)
        }
    }

}
