/*
 * Exposes favorite titles as a flow by decoding every preferences snapshot that the wrapped flow
 * emits.
 */
package com.solrivia.app.data.favorites

import androidx.datastore.preferences.core.Preferences

import com.solrivia.app.data.catalog.ContentItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteTitlesFlow(
        private val flow: Flow<Preferences>,
        private val store: FavoritesStore,
    ) : Flow<List<ContentItem>> {
        /**
         * Collection is lazy: nothing reads the preferences until a subscriber collects, and each
         * collect wraps that subscriber in its own decoding collector.
         */
        override suspend fun collect(collector: FlowCollector<List<ContentItem>>) =
            flow.collect(FavoriteTitlesCollector(collector, store))
    }
