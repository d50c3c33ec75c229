package com.solrivia.app.data.parental

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Holds the parental-control state in one Preferences DataStore file named "parental".
 */
internal val Context.parentalDataStore by preferencesDataStore(
    name = "parental",
    // A corrupted Preferences file would otherwise throw on read.
    // Reset to an empty store instead.
    corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
)

/**
 * Flattens hidden channels, Live categories and VOD/series categories into one list.
 */
fun hiddenRefs(
    channels: Set<ChannelRef>,
    liveCategories: Set<CategoryRef>,
    library: LibraryHides,
): List<HiddenRef> =
    channels.map { HiddenRef(HiddenKind.CHANNEL, it.accountKey, it.streamId.toString()) } +
        liveCategories.map { HiddenRef(HiddenKind.LIVE_CATEGORY, it.accountKey, it.categoryId) } +
        library.vod.map { HiddenRef(HiddenKind.VOD_CATEGORY, it.accountKey, it.categoryId) } +
        library.series.map { HiddenRef(HiddenKind.SERIES_CATEGORY, it.accountKey, it.categoryId) }

/**
 * Persists parental-control state: explicitly-locked/hidden channels AND categories,
 * and the parental PIN. Channel and category references carry the accountKey they
 * belong to.
 */
class ParentalControlsStore(private val context: Context, internal val json: Json) {

    internal val keyLocked = stringPreferencesKey("locked_channels")
    internal val keyHidden = stringPreferencesKey("hidden_channels")
    private val keyLockedCats = stringPreferencesKey("locked_categories")
    internal val keyHiddenCats = stringPreferencesKey("hidden_categories")
    // Category hides for the Movies / Series library tabs, kept apart from the
    // Live category hides in keyHiddenCats.
    internal val keyHiddenVodCats = stringPreferencesKey("hidden_vod_categories")
    internal val keyHiddenSeriesCats = stringPreferencesKey("hidden_series_categories")
    internal val keyPin = stringPreferencesKey("pin")
    internal val keyScramblePad = booleanPreferencesKey("scramble_pad")

    val locked: Flow<Set<ChannelRef>> = context.parentalDataStore.data
        .map { it.decodeSet<ChannelRef>(keyLocked) }

    val hidden: Flow<Set<ChannelRef>> = context.parentalDataStore.data
        .map { it.decodeSet<ChannelRef>(keyHidden) }

    val lockedCategories: Flow<Set<CategoryRef>> = context.parentalDataStore.data
        .map { it.decodeSet<CategoryRef>(keyLockedCats) }

    val hiddenCategories: Flow<Set<CategoryRef>> = context.parentalDataStore.data
        .map { it.decodeSet<CategoryRef>(keyHiddenCats) }

    /** Categories hidden in the Movies / Series library tabs, each merged with the
     *  shared hidden categories. */
    val libraryHides: Flow<LibraryHides> = context.parentalDataStore.data.map { prefs ->
        LibraryHides(
            vod = prefs.decodeSet<CategoryRef>(keyHiddenVodCats) + prefs.decodeSet<CategoryRef>(keyHiddenCats),
            series = prefs.decodeSet<CategoryRef>(keyHiddenSeriesCats) + prefs.decodeSet<CategoryRef>(keyHiddenCats),
        )
    }

    val pin: Flow<ParentalPin?> = context.parentalDataStore.data
        .map { ParentalPin.decode(it[keyPin]) }

    /**
     * True only when ParentalPin.decode yields a value, not merely when the key exists.
     */
    val hasPin: Flow<Boolean> = pin.map { it != null }

    /** Whether the scramble-pad setting is on. */
    val scramblePad: Flow<Boolean> = context.parentalDataStore.data.map { it[keyScramblePad] ?: false }

    // Entries that fail to decode are skipped; an unreadable array yields an empty set.
    private inline fun <reified T> Preferences.decodeSet(key: Preferences.Key<String>): Set<T> {
        // Entries that fail to decode are left out of the result, so the next edit of that key
        // writes them back without them.
        val s = this[key] ?: return emptySet()
        val list: List<T> = with(json) {
            runCatching { decodeFromString(JsonArray.serializer(), s) }
                .getOrNull()
                ?.mapNotNull { element -> runCatching { decodeFromJsonElement<T>(element) }.getOrNull() }
        }.orEmpty()
        return list.toSet()
    }

    private suspend fun editChannelSet(key: Preferences.Key<String>, ref: ChannelRef, on: Boolean) {
        context.parentalDataStore.edit { prefs ->
            val updated = prefs.decodeSet<ChannelRef>(key).let { if (on) it + ref else it - ref }
            prefs[key] = json.encodeToString(ListSerializer(ChannelRef.serializer()), updated.toList())
        }
    }

    private suspend fun editCategorySet(key: Preferences.Key<String>, ref: CategoryRef, on: Boolean) {
        context.parentalDataStore.edit { prefs ->
            val updated = prefs.decodeSet<CategoryRef>(key).let { if (on) it + ref else it - ref }
            prefs[key] = json.encodeToString(ListSerializer(CategoryRef.serializer()), updated.toList())
        }
    }

    suspend fun setChannelLocked(ref: ChannelRef, locked: Boolean) = editChannelSet(keyLocked, ref, locked)
    suspend fun setChannelHidden(ref: ChannelRef, hidden: Boolean) = editChannelSet(keyHidden, ref, hidden)
    suspend fun setCategoryLocked(ref: CategoryRef, locked: Boolean) = editCategorySet(keyLockedCats, ref, locked)
    suspend fun setCategoryHidden(ref: CategoryRef, hidden: Boolean) = editCategorySet(keyHiddenCats, ref, hidden)

    /** Toggle a category-hide for the Movies / Series library tabs specifically.
     *  Writes to the library-specific set. */
    suspend fun setLibraryCategoryHidden(vod: Boolean, ref: CategoryRef, hidden: Boolean) {
        val key = if (vod) keyHiddenVodCats else keyHiddenSeriesCats
        // Only the library-specific set changes; a category also hidden through setCategoryHidden
        // stays hidden in that tab, since the shared set is merged in.
        editCategorySet(key, ref, hidden)
    }

    /** Turns the scramble-pad setting on or off. */
    suspend fun setScramblePad(on: Boolean) {
        context.parentalDataStore.edit { it[keyScramblePad] = on }
    }

    /** Replaces the stored PIN (creating it if absent). */
    suspend fun setPin(newPin: ParentalPin) {
        context.parentalDataStore.edit { it[keyPin] = newPin.encode() }
    }

    /**
     * Checks a candidate PIN against the stored one. Returns false when no PIN is set
     * or the candidate doesn't match.
     */
    suspend fun verifyPin(candidate: String): Boolean {
        // Reads a single snapshot instead of keeping the flow open.
        val prefs = context.parentalDataStore.data.first()
        // A missing key and a value that decodes to null are both treated as "no PIN set".
        val pin = ParentalPin.decode(prefs[keyPin]) ?: return false
        return pin.verify(candidate)
    }

    /**
     * Factory-reset parental controls: clears every stored selection, setting AND
     * the PIN so the user can re-create one from scratch.
     */
    suspend fun clearAll() {
        context.parentalDataStore.edit {
            // This also removes the scramble-pad setting, which then reads back as false.
            it.clear()
        }
    }

    /** Show every previously-hidden channel and category again without touching
     *  the locked selections or the PIN. */
    suspend fun clearAllHidden() {
        context.parentalDataStore.edit {
            // The locked sets, the PIN and the scramble-pad setting are kept.
            it.remove(keyHidden)
            it.remove(keyHiddenCats)
            it.remove(keyHiddenVodCats)
            it.remove(keyHiddenSeriesCats)
        }
    }

    /** Bulk-unhide channels AND category groups in a single edit. */
    suspend fun showAgain(items: Collection<HiddenRef>) {
        // An empty request returns before opening an edit, so nothing is written back.
        if (items.isEmpty()) return
        // A channel id that is not numeric cannot match a stored channel and is skipped.
        val channelsToRemove = items.filter { it.kind == HiddenKind.CHANNEL }
            .mapNotNull { r -> r.id.toIntOrNull()?.let { ChannelRef(r.accountKey, it) } }.toSet()
        val categoryItems = items.filter { it.kind != HiddenKind.CHANNEL }
        val categoriesToRemove = categoryItems.map { CategoryRef(it.accountKey, it.id) }.toSet()
        context.parentalDataStore.edit { prefs ->
            if (channelsToRemove.isNotEmpty()) {
                val updated = prefs.decodeSet<ChannelRef>(keyHidden) - channelsToRemove
                prefs[keyHidden] = json.encodeToString(ListSerializer(ChannelRef.serializer()), updated.toList())
            }
            if (categoriesToRemove.isNotEmpty()) {
                // A category's type decides which library set it is also removed from.
                val vod = categoryItems.filter { it.kind == HiddenKind.VOD_CATEGORY }
                    .map { CategoryRef(it.accountKey, it.id) }.toSet()
                val series = categoryItems.filter { it.kind == HiddenKind.SERIES_CATEGORY }
                    .map { CategoryRef(it.accountKey, it.id) }.toSet()
                // Anything that is neither VOD nor SERIES lands here.
                val liveAgnostic = categoriesToRemove - vod - series
                // Every category is removed from the shared set, whatever its type, because
                // libraryHides merges that set into both tabs; leaving a VOD category there would
                // keep it hidden. Removing a VOD category drops it from the shared and VOD sets
                // but leaves the series set alone.
                val liveUpdated = prefs.decodeSet<CategoryRef>(keyHiddenCats) - categoriesToRemove
                val vodUpdated = prefs.decodeSet<CategoryRef>(keyHiddenVodCats) - vod
                val seriesUpdated = prefs.decodeSet<CategoryRef>(keyHiddenSeriesCats) - series
                prefs[keyHiddenCats] =
                    json.encodeToString(ListSerializer(CategoryRef.serializer()), liveUpdated.toList())
                prefs[keyHiddenVodCats] =
                    json.encodeToString(ListSerializer(CategoryRef.serializer()), vodUpdated.toList())
                prefs[keyHiddenSeriesCats] =
                    json.encodeToString(ListSerializer(CategoryRef.serializer()), seriesUpdated.toList())
                if (liveAgnostic.isNotEmpty()) {
                    // Categories of any other type are stripped from every set.
                    val liveUpdated2 = prefs.decodeSet<CategoryRef>(keyHiddenCats) - liveAgnostic
                    val vodUpdated2 = prefs.decodeSet<CategoryRef>(keyHiddenVodCats) - liveAgnostic
                    val seriesUpdated2 = prefs.decodeSet<CategoryRef>(keyHiddenSeriesCats) - liveAgnostic
                    prefs[keyHiddenCats] =
                        json.encodeToString(ListSerializer(CategoryRef.serializer()), liveUpdated2.toList())
                    prefs[keyHiddenVodCats] =
                        json.encodeToString(ListSerializer(CategoryRef.serializer()), vodUpdated2.toList())
                    prefs[keyHiddenSeriesCats] =
                        json.encodeToString(ListSerializer(CategoryRef.serializer()), seriesUpdated2.toList())
                }
            }
        }
    }

    /** Remove every locked channel + locked category in one edit, leaving hides,
     *  hidden categories, and PIN intact — unlike [clearAll]. */
    suspend fun clearAllLocked() {
        context.parentalDataStore.edit { prefs ->
            prefs.remove(keyLocked)
            prefs.remove(keyLockedCats)
        }
    }

    /**
     * Drop every parental selection tied to the given account.
     */
    suspend fun removeForAccount(accountKey: String) {
        context.parentalDataStore.edit { prefs ->
            // Each set is filtered by accountKey and written back.
            fun filterChannel(key: Preferences.Key<String>) {
                val current = prefs.decodeSet<ChannelRef>(key)
                val kept = current.filter { it.accountKey != accountKey }
                // The key is always rewritten, so a key that was absent ends up holding an empty
                // array rather than staying missing.
                prefs[key] = json.encodeToString(ListSerializer(ChannelRef.serializer()), kept)
            }
            fun filterCategory(key: Preferences.Key<String>) {
                val current = prefs.decodeSet<CategoryRef>(key)
                val kept = current.filter { it.accountKey != accountKey }
                prefs[key] = json.encodeToString(ListSerializer(CategoryRef.serializer()), kept)
            }
            // The PIN and the scramble-pad setting are not tied to an account and stay as they
            // are.
            filterChannel(keyLocked)
            filterChannel(keyHidden)
            filterCategory(keyLockedCats)
            filterCategory(keyHiddenCats)
            filterCategory(keyHiddenVodCats)
            filterCategory(keyHiddenSeriesCats)
        }
    }
}
