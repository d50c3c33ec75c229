package com.solrivia.app.data.catalog

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json

private val Context.homeCacheStore by preferencesDataStore(name = "home_cache")

/**
 * caches the built home content (NOT the channel set) in datastore, stamped with a revision.
 * a revision match returns the cached content; any miss/error/rev-mismatch returns null.
 * the channel set is never persisted.
 */
class HomeCache(private val context: Context, private val json: Json) {
    private val keyContent = stringPreferencesKey("content")

    /** the cached board if it matches [revision], else null. */
    suspend fun load(revision: Int): HomeContent? {
        // one snapshot of the store; an absent key is a miss.
        val raw = context.homeCacheStore.data.first()[keyContent] ?: return null
        // a stored value that fails to decode counts as a miss instead of throwing.
        val cached = runCatching { json.decodeFromString(CachedHome.serializer(), raw) }.getOrNull() ?: return null
        // a mismatch leaves the stale entry stored until the next save or clear.
        return if (cached.revision == revision) cached.content else null
    }

    /** persist [content] stamped with [revision]. */
    suspend fun save(content: HomeContent, revision: Int) {
        val raw = json.encodeToString(CachedHome.serializer(), CachedHome(revision, content))
        context.homeCacheStore.edit { it[keyContent] = raw }
    }

    /** drop the cached board. */
    suspend fun clear() {
        context.homeCacheStore.edit { it.remove(keyContent) }
    }
}
