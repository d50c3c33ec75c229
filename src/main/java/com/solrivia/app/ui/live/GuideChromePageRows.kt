/*
 * Turns the list's layout into a count of rows per viewport and passes positive counts to
 * onPageRows.
 */
package com.solrivia.app.ui.live

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow

private suspend fun guideChromePageRows(
    listState: LazyListState,
    onPageRows: (Int) -> Unit,
) {
    snapshotFlow {
        val info = listState.layoutInfo
        // The first visible item with a nonzero size sets the row height; 0 means nothing is
        // measured yet.
        val rowH = info.visibleItemsInfo.firstOrNull { it.size > 0 }?.size ?: 0
        // Integer division drops a partial row: an 800 px viewport with 120 px rows gives 6.
        if (rowH > 0) (info.viewportEndOffset - info.viewportStartOffset) / rowH else 0
    }.collect(GuideChromePageRowsCollector(onPageRows))
}
