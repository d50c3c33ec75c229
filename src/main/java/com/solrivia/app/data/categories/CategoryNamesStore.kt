package com.solrivia.app.data.categories

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.retryWhen
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/** User-chosen category renames, kept in a preferences DataStore as a JSON list. */
class CategoryNamesStore(
    private val context: Context,
    private val json: Json,
) {
    private val key = stringPreferencesKey("renames")

    val names: Flow<CategoryNames> = context.categoryNamesDataStore.data.map { prefs ->
        decode(prefs[key])
    }

    /**
     * Same snapshots as [names], but after any error other than cancellation it
     * waits a second and collects again.
     */
    val followed: Flow<CategoryNames> = names.retryWhen { cause, _ ->
        // Cancellation is not retried.
        if (cause is CancellationException) false else {
            // The pause keeps a persistent read error from retrying in a tight loop.
            delay(1_000)
            true
        }
    }

    // Unreadable stored data yields no entries; unreadable single entries are skipped.
    private fun decode(raw: String?): CategoryNames {
        // A missing key gives null, which ends up as empty names.
        val decoded = raw?.let { encoded ->
            runCatching { json.decodeFromString(JsonArray.serializer(), encoded) }
                .getOrNull()
                ?.mapNotNull { element ->
                    runCatching { json.decodeFromJsonElement(CategoryRename.serializer(), element) }
                        .getOrNull()
                }
        }
        return CategoryNames(decoded.orEmpty())
    }

    private suspend fun edit(change: (CategoryNames) -> CategoryNames) {
        // The current value is decoded inside the edit block, so concurrent edits apply one after
        // another instead of overwriting each other.
        context.categoryNamesDataStore.edit { prefs ->
            val entries = change(decode(prefs[key])).entries
            // The whole list is rewritten, so any stored entries that failed to decode are dropped
            // for good here.
            prefs[key] = json.encodeToString(entries)
        }
    }

    suspend fun rename(accountKey: String, kind: String, categoryId: String, name: String, original: String? = null) {
        edit { it.renamed(accountKey, kind, categoryId, name, original) }
    }

    suspend fun removeForAccount(accountKey: String) {
        edit { it.withoutAccount(accountKey) }
    }
}
