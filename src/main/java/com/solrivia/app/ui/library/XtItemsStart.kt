/*
 * Emits one empty PagingData carrying LibraryViewModel.REFRESHING, so collectors get a blank page.
 */
package com.solrivia.app.ui.library

import androidx.paging.PagingData
import com.solrivia.app.data.catalog.ContentItem
import kotlinx.coroutines.flow.FlowCollector

private suspend fun FlowCollector<PagingData<ContentItem>>.emitXtItemsStart() {
    emit(PagingData.empty(LibraryViewModel.REFRESHING))
}
