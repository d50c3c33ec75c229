/*
 * Turns each preferences snapshot into a list of favorite channels and passes it to a downstream
 * collector, with decoding delegated to the store.
 */
package com.solrivia.app.data.favorites

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class FavoriteChannelsCollector(
        private val collector: FlowCollector<List<FavoriteChannel>>,
        private val store: FavoritesStore,
    ) : FlowCollector<Preferences> {
        /**
         * The channels key reads as null when it was never written; decodeChannels receives that
         * null as is.
         */
        override suspend fun emit(value: Preferences) =
            collector.emit(store.decodeChannels(value[store.keyChannels]))
    }
