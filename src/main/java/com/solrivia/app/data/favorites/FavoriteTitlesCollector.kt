/*
 * Turns each preferences snapshot into a list of favorite titles and hands it to the downstream
 * collector, with decoding done by the store.
 */
package com.solrivia.app.data.favorites

import androidx.datastore.preferences.core.Preferences

import com.solrivia.app.data.catalog.ContentItem

import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteTitlesCollector(
        private val collector: FlowCollector<List<ContentItem>>,
        private val store: FavoritesStore,
    ) : FlowCollector<Preferences> {
        /**
         * Reading the titles key gives null when no titles were ever stored; decodeTitles gets
         * that value unchanged.
         */
        override suspend fun emit(value: Preferences) =
            collector.emit(store.decodeTitles(value[store.keyTitles]))
    }
