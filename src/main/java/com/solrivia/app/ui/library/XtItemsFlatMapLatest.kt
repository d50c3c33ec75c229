package com.solrivia.app.ui.library

import androidx.paging.PagingData
import com.solrivia.app.data.catalog.ContentItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart

// Each new pager starts with an empty, refreshing page before its real data arrives.
private fun xtItemsFor(
    key: LibraryViewModel.XtQueryKey
): Flow<PagingData<ContentItem>> =
    key.src.pager(key.q).onStart { emit(PagingData.empty(LibraryViewModel.REFRESHING)) }

/**
 * Emits the refreshing placeholder first, then every page from the key's pager, and suspends until
 * that pager flow completes.
 */
private suspend fun FlowCollector<PagingData<ContentItem>>.collectXtItems(
    key: LibraryViewModel.XtQueryKey
) {
    emitAll(xtItemsFor(key))
}
