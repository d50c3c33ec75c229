/*
 * Decodes each Preferences snapshot into a LibraryHides value and forwards it downstream. The VOD
 * and series sets are read only from the store's two library-specific keys, each decoded on its
 * own with the store's Json instance, so a failure in one key leaves the other intact.
 */
package com.solrivia.app.data.parental

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.JsonArray

class LibraryHidesCollector(
    private val collector: FlowCollector<LibraryHides>,
    private val store: ParentalControlsStore
) : FlowCollector<Preferences> {

    override suspend fun emit(value: Preferences) {
        val vod: Set<CategoryRef> = run {
            val set = value[store.keyHiddenVodCats]
            if (set == null) emptySet()
            else {
                // An unreadable array yields an empty set, while inside a readable array a bad
                // entry is dropped: three entries with one malformed give two refs, and duplicates
                // collapse in toSet.
                val arrEl = runCatching { store.json.decodeFromString(JsonArray.serializer(), set) }.getOrNull()
                arrEl?.mapNotNull {
                    runCatching { store.json.decodeFromJsonElement(CategoryRef.serializer(), it) }.getOrNull()
                }?.toSet() ?: emptySet()
            }
        }
        val series: Set<CategoryRef> = run {
            val set = value[store.keyHiddenSeriesCats]
            if (set == null) emptySet()
            else {
                val arrEl = runCatching { store.json.decodeFromString(JsonArray.serializer(), set) }.getOrNull()
                arrEl?.mapNotNull {
                    runCatching { store.json.decodeFromJsonElement(CategoryRef.serializer(), it) }.getOrNull()
                }?.toSet() ?: emptySet()
            }
        }
        val hidesValue = LibraryHides(vod = vod, series = series)
        collector.emit(hidesValue)
    }
}
