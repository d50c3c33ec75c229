/*
 * Wraps a preferences flow so that collecting it yields decoded channel lists.
 */
package com.solrivia.app.data.favorites

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Decodes the stored preferences into typed favorite channels. */
internal class FavoriteChannelsFlow(
        private val flow: Flow<Preferences>,
        private val store: FavoritesStore,
    ) : Flow<List<FavoriteChannel>> {
        /**
         * Each collect starts a fresh upstream collection, so every subscriber gets its own
         * decoding collector, and every upstream snapshot produces one emitted list, even if it is
         * unchanged.
         */
        override suspend fun collect(collector: FlowCollector<List<FavoriteChannel>>) =
            flow.collect(FavoriteChannelsCollector(collector, store))
    }
