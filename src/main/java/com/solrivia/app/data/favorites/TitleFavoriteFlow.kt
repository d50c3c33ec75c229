/*
 * Turns a stream of favorite-title lists into a stream of booleans telling whether one given item
 * is among them.
 */
package com.solrivia.app.data.favorites

import com.solrivia.app.data.catalog.ContentItem

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TitleFavoriteFlow(
        private val flow: Flow<List<ContentItem>>,
        private val store: FavoritesStore,
        private val item: ContentItem,
    ) : Flow<Boolean> {
        /**
         * Each upstream list yields exactly one boolean, so repeated values pass through without
         * being merged.
         */
        override suspend fun collect(collector: FlowCollector<Boolean>) =
            flow.collect(TitleFavoriteFlowCollector(collector, store, item))
    }
