/*
 * Checks every incoming favorites list for the tracked item and emits whether it is present.
 */
package com.solrivia.app.data.favorites

import com.solrivia.app.data.catalog.ContentItem

import kotlinx.coroutines.flow.FlowCollector

internal class TitleFavoriteFlowCollector(
        private val collector: FlowCollector<Boolean>,
        private val store: FavoritesStore,
        private val item: ContentItem,
    ) : FlowCollector<List<ContentItem>> {
        /**
         * Matches by store.titleId instead of object equality, so an entry with the same id
         * counts; an empty list gives false.
         */
        override suspend fun emit(value: List<ContentItem>) =
            collector.emit(value.any { store.titleId(it) == store.titleId(item) })
    }
