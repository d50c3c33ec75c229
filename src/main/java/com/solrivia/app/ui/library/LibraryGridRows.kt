package com.solrivia.app.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.LazyPagingItems
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.ui.common.ErrorText
import com.solrivia.app.ui.common.TvOutlinedButton

/**
 * Footer of the Emby grid when a later page failed: the loaded items stay, and Retry asks for
 * the page again as a user action (scroll-triggered loads stay paused until then).
 */
@Composable
internal fun PagingErrorRow(vm: LibraryViewModel) {
    FooterRetry("Couldn't load more") { vm.loadMore(userInitiated = true) }
}

/** Footer of the Emby grid while the next page is on its way. */
@Composable
internal fun LoadingMoreIndicator() {
    FooterSpinner()
}

/**
 * Footer of the Xtream grid when the pager failed: the append error's message (else the
 * refresh's), and Retry re-runs the failed load.
 */
@Composable
internal fun AppendErrorItem(append: LoadState, refresh: LoadState, lazy: LazyPagingItems<ContentItem>) {
    val message = (append as? LoadState.Error)?.error?.message
        ?: (refresh as? LoadState.Error)?.error?.message
        ?: "Couldn't load more"
    FooterRetry(message) { lazy.retry() }
}

/** Footer of the Xtream grid while the pager appends a page. */
@Composable
internal fun LoadingRow() {
    FooterSpinner()
}

/** Label of the filter bar's reset button. */
@Composable
internal fun ClearFilterLabel() {
    Text("Clear")
}

@Composable
private fun FooterSpinner() {
    Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(28.dp), color = MaterialTheme.colorScheme.primary)
    }
}

@Composable
private fun FooterRetry(message: String, onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ErrorText(message)
        TvOutlinedButton(onClick = onRetry) { Text("Retry") }
    }
}
