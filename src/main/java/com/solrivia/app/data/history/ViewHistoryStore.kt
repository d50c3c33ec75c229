package com.solrivia.app.data.history

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.PlaybackItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * At top level, every ViewHistoryStore built from a Context shares one DataStore for this file.
 * A corrupt file is replaced with empty preferences, so history is lost rather than reads failing.
 */
private val Context.viewHistoryDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "view_history",
    corruptionHandler = ReplaceFileCorruptionHandler(produceNewData = { emptyPreferences() }),
)

/**
 * Persisted list of viewed titles, newest first, capped at [MAX_ENTRIES].
 *
 * Also carries [embyClearedAt], the millis passed to the last [clear] call.
 */
class ViewHistoryStore(
    private val dataStore: DataStore<Preferences>,
    private val json: Json,
) {
    constructor(context: Context, json: Json) : this(context.viewHistoryDataStore, json)

    private val keyEntries = stringPreferencesKey("entries")
    private val keyEmbyClearedAt = longPreferencesKey("emby_cleared_at")

    /** All viewed titles, newest first. */
    val titles: Flow<List<ViewedTitle>> = dataStore.data.map { prefs ->
        decode(prefs[keyEntries]).sortedByDescending { it.viewedAt }
    }

    // Reads 0 until clear has been called.
    val embyClearedAt: Flow<Long> = dataStore.data.map { prefs -> prefs[keyEmbyClearedAt] ?: 0L }

    private fun decode(raw: String?): List<ViewedTitle> {
        if (raw == null) return emptyList()
        // Malformed stored JSON reads as an empty list, so the next write replaces it.
        return runCatching { json.decodeFromString(ListSerializer(ViewedTitle.serializer()), raw) }
            .getOrDefault(emptyList())
    }

    suspend fun current(): List<ViewedTitle> = titles.first()

    /** Records [entry], merging it with any earlier entry for the same title. */
    suspend fun record(entry: ViewedTitle) {
        dataStore.edit { prefs ->
            val current = decode(prefs[keyEntries])
            val previous = current.firstOrNull { sameTitle(it, entry) }
            // Episodes without a known series id are not recorded.
            val resolvedEntry = if (entry.seriesId == null && previous?.seriesId != null) {
                // The earlier entry matched through stream or remembered episode ids, so its
                // series id carries over.
                entry.copy(seriesId = previous.seriesId)
            } else {
                entry
            }
            // Episodes still without a series id after inheriting one from a matching earlier
            // entry are dropped without writing anything.
            if (resolvedEntry.kind == "ep" && resolvedEntry.seriesId == null) return@edit

            // Blank fields keep the previous entry's values.
            val authored = if (previous == null) {
                resolvedEntry
            } else {
                resolvedEntry.copy(
                    title = resolvedEntry.title.ifBlank { previous.title },
                    imageUrl = resolvedEntry.imageUrl?.takeIf(String::isNotBlank) ?: previous.imageUrl,
                    containerExt = resolvedEntry.containerExt.ifBlank { previous.containerExt },
                )
            }
            // Episodes remember the ids of earlier watched episodes of the series, newest last.
            val mergedEntry = if (authored.kind == "ep") {
                // Example: previous episodeIds [1, 2], previous streamId 3, new streamId 2 gives
                // [1, 3, 2]. The re-watched id moves to the end.
                val history = (previous?.episodeIds.orEmpty() + listOfNotNull(previous?.streamId))
                    .distinct()
                    .filterNot { it == authored.streamId } + authored.streamId
                authored.copy(episodeIds = history.takeLast(MAX_EPISODES_REMEMBERED))
            } else authored

            // The merged entry replaces every entry for the same title. Sorting by viewedAt then
            // trimming drops the oldest beyond MAX_ENTRIES, even the new one if its viewedAt is
            // older.
            val list = (listOf(mergedEntry) + current.filterNot { sameTitle(it, mergedEntry) })
                .sortedByDescending(ViewedTitle::viewedAt)
                .take(MAX_ENTRIES)
            prefs[keyEntries] = json.encodeToString(ListSerializer(ViewedTitle.serializer()), list)
        }
    }

    suspend fun clear(at: Long) {
        dataStore.edit { prefs ->
            prefs.remove(keyEntries)
            prefs[keyEmbyClearedAt] = at
        }
    }

    // For "ep", id is compared with seriesId; for other kinds, with streamId.
    suspend fun remove(accountKey: String, kind: String, id: Int) {
        dataStore.edit { prefs ->
            val cur = decode(prefs[keyEntries])
            val updated = cur.filterNot { it.accountKey == accountKey && it.kind == kind &&
                (if (kind == "ep") it.seriesId == id else it.streamId == id) }
            // Writes only when something was removed, so an unmatched call leaves the stored data
            // untouched.
            if (updated.size != cur.size) {
                prefs[keyEntries] = json.encodeToString(ListSerializer(ViewedTitle.serializer()), updated)
            }
        }
    }

    /** Drops every entry belonging to [accountKey]. */
    suspend fun removeForAccount(accountKey: String) {
        dataStore.edit { prefs ->
            val updated = decode(prefs[keyEntries]).filter { it.accountKey != accountKey }
            prefs[keyEntries] = json.encodeToString(ListSerializer(ViewedTitle.serializer()), updated)
        }
    }

    private fun sameTitle(a: ViewedTitle, b: ViewedTitle): Boolean =
        a.accountKey == b.accountKey && a.kind == b.kind &&
            if (a.kind == "ep") {
                // A side without a series id falls back to stream ids and remembered episode ids.
                when {
                    // Both sides know their series: compare series ids.
                    a.seriesId != null && b.seriesId != null -> a.seriesId == b.seriesId
                    // Otherwise match only the same episode or a remembered sibling episode.
                    a.streamId == b.streamId || a.episodeIds.contains(b.streamId) ||
                        b.episodeIds.contains(a.streamId) -> true
                    else -> false
                }
            } else {
                a.streamId == b.streamId
            }

    companion object {
        const val MAX_ENTRIES = 30
        const val MAX_EPISODES_REMEMBERED = 60
    }
}

/** Builds the viewed-title entry for [item] when it's an Xtream title, or null otherwise. */
fun viewedTitleFor(
    item: PlaybackItem,
    accounts: List<XtreamAccount>,
    now: Long,
): ViewedTitle? {
    val resumeKey = item.xtreamResumeKey ?: return null
    // xtreamResumeKey is "xc:<kind>:<base>:<user>:<id>". Strip the
    // account + kind prefix to get the bare stream id.
    for (account in accounts) {
        for (kind in listOf("vod", "ep")) {
            // The trailing colon stops user "al" from matching a key for "alice".
            val prefix = "xc:$kind:${account.base}:${account.username}:"
            if (resumeKey.startsWith(prefix)) {
                // A non-numeric remainder moves on to the next kind or account instead of giving
                // up, since another prefix may still match. For example, "xc:vod:b:u:42" yields
                // 42.
                val streamId = resumeKey.removePrefix(prefix).toIntOrNull() ?: continue
                // For episodes, recover the parent series id from the engine key group when we
                // have it; otherwise it stays null.
                val seriesId = if (kind == "ep") {
                    // A group of "ser:17" gives 17; any other group leaves seriesId null.
                    item.engineKey?.group?.takeIf { it.startsWith("ser:") }
                        ?.removePrefix("ser:")?.toIntOrNull()
                } else null
                return ViewedTitle(
                    accountKey = account.key,
                    kind = kind,
                    streamId = streamId,
                    seriesId = seriesId,
                    title = item.title,
                    imageUrl = item.imageUrl,
                    containerExt = item.containerExt.orEmpty().trim().trimStart('.'),
                    viewedAt = now,
                )
            }
        }
    }
    return null
}
