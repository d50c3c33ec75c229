package com.solrivia.app.ui.home

import com.solrivia.app.data.parental.LibraryHides
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Library hides changed: re-filter the current home content, then
 *  refresh and rebuild the recently-viewed shelf. */
internal class HiddenTitlesCollector(
    private val viewModel: HomeViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<LibraryHides> {
    override suspend fun emit(value: LibraryHides) {
        viewModel.content?.let { current ->
            // A failed filter keeps the unfiltered snapshot; cancellation
            // still propagates. If the content was replaced while the
            // filter was suspended, the newer snapshot is kept.
            val filtered = runCatching { viewModel.graph.sources.withoutHiddenTitles(current) }
                .getOrElse { error ->
                    if (error is CancellationException) throw error
                    current
                }
            // Identity, not equality: a newer snapshot equal in value still counts as a
            // replacement and is kept.
            if (viewModel.content === current) viewModel.content = filtered
        }
        // Runs even with no content loaded; only the filtering above needs a snapshot.
        viewModel.refresh()
        viewModel.rebuildRecentlyViewed()
    }
}
