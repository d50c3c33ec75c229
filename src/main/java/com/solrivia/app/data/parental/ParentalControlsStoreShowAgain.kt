/*
 * Removes the given hidden references from four JSON-encoded sets within one preferences edit.
 * Items are split by kind into ChannelRef or CategoryRef values. For each key, dropFrom subtracts
 * them from the decoded current set and writes the rest back as a JSON list. Keys with no matching
 * items are left untouched.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.serialization.builtins.ListSerializer

internal fun ParentalControlsStore.showAgainIn(preferences: MutablePreferences, items: Collection<HiddenRef>) {
    // Channel ids that are not numeric cannot match a stored channel and are ignored.
    val channels = items.filter { it.kind == HiddenKind.CHANNEL }
        .mapNotNull { ref -> ref.id.toIntOrNull()?.let { ChannelRef(ref.accountKey, it) } }
        .toSet()
    // Each kind goes only to its own key, so a channel item never removes a category with the same
    // id.
    dropFrom(
        preferences,
        keyHidden,
        decodeSet(json, preferences[keyHidden], ChannelRef.serializer()),
        channels,
    ) { json.encodeToString(ListSerializer(ChannelRef.serializer()), it) }
    dropFrom(
        preferences,
        keyHiddenCats,
        decodeSet(json, preferences[keyHiddenCats], CategoryRef.serializer()),
        categoriesOf(items, HiddenKind.LIVE_CATEGORY),
    ) { json.encodeToString(ListSerializer(CategoryRef.serializer()), it) }
    dropFrom(
        preferences,
        keyHiddenVodCats,
        decodeSet(json, preferences[keyHiddenVodCats], CategoryRef.serializer()),
        categoriesOf(items, HiddenKind.VOD_CATEGORY),
    ) { json.encodeToString(ListSerializer(CategoryRef.serializer()), it) }
    dropFrom(
        preferences,
        keyHiddenSeriesCats,
        decodeSet(json, preferences[keyHiddenSeriesCats], CategoryRef.serializer()),
        categoriesOf(items, HiddenKind.SERIES_CATEGORY),
    ) { json.encodeToString(ListSerializer(CategoryRef.serializer()), it) }
}

// Stores old minus removed under key; the key is left untouched when nothing is removed.
private inline fun <T> dropFrom(
    preferences: MutablePreferences,
    key: Preferences.Key<String>,
    old: Set<T>,
    removed: Set<T>,
    encode: (List<T>) -> String,
) {
    if (removed.isEmpty()) return
    // Because old comes from decodeSet, entries that failed to decode are dropped by this write:
    // stored a, b and an unreadable entry, with a removed, become [b].
    preferences[key] = encode((old - removed).toList())
}

/**
 * Category ids stay as strings, unlike channel ids, which must parse as integers.
 */
private fun categoriesOf(items: Collection<HiddenRef>, kind: HiddenKind): Set<CategoryRef> =
    items.filter { it.kind == kind }
        .map { CategoryRef(it.accountKey, it.id) }
        .toSet()
