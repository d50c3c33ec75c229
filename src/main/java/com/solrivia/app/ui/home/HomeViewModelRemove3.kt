package com.solrivia.app.ui.home

import androidx.lifecycle.viewModelScope
import com.solrivia.app.data.catalog.ContentItem
import com.solrivia.app.data.catalog.HomeRemoval
import com.solrivia.app.data.catalog.Viewed
import com.solrivia.app.data.catalog.withContinueTile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Resolves one removal request, then reconciles the optimistic Continue Watching and Recently Viewed
 * state with the outcome.
 */
internal suspend fun HomeViewModel.runRemoval(
    inContinue: Boolean,
    revAtStart: Int,
    item: ContentItem,
    continueIndex: Int,
    removal: HomeRemoval,
    embyCard: List<Viewed>,
) {
    val result = runCatching {
        when (removal) {
            is HomeRemoval.XtreamResume ->
                graph.resume.remove(removal.key)
            is HomeRemoval.EmbyResume ->
                graph.emby.removeFromResume(removal.itemId)
            is HomeRemoval.RecentChannel ->
                graph.recentChannels.remove(removal.accountKey, removal.streamId)
            is HomeRemoval.ViewedTitle ->
                graph.viewHistory.remove(removal.accountKey, removal.kind, removal.id)
            is HomeRemoval.EmbyPlayed ->
                graph.emby.markUnplayed(removal.itemId)
        }
    }
    if (inContinue) {
        // The request is settled, so the tile is no longer a pending removal.
        pendingContinueRemovals = pendingContinueRemovals.filterNot { it.sameTile(item) }
    }
    // runCatching also catches cancellation; rethrowing it lets the coroutine stop instead of
    // reporting a failed removal. It comes after the pending list is cleared, so a cancelled
    // request does not leave the tile pending.
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    if (activeRev != revAtStart) {
        // Finished after a switch; the outcome no longer applies to what is on screen.
        forgetContinueRemoval(item)
        return
    }
    if (result.isFailure) graph.homeNotice.value = "Couldn't remove \"${item.title}\". Try again later."
    if (inContinue && result.isSuccess) {
        noteContinueRemoval(item)
    } else {
        if (inContinue) {
            // The delete failed, so the item must no longer be skipped on the next read.
            forgetContinueRemoval(item)
        }
        if (inContinue) {
            // Put the tile back where it was, then refresh once the current load has finished.
            content = content?.withContinueTile(item, continueIndex)
            // Captured now so the refresh waits for the load running at this point, not one
            // started later.
            val loaded = loadJob
            viewModelScope.launch { loaded?.join(); refreshContinueWatching() }
            return
        }
        when (removal) {
            is HomeRemoval.EmbyPlayed -> {
                val (stripTiles, rest) = embyViewed.partition { it.item.sameTile(item) }
                if (result.isSuccess) {
                    noteContinueRemoval(item)
                    embyViewed = rest
                } else {
                    // Restore what was hidden, or the original card if nothing was.
                    val restored = stripTiles.take(1).ifEmpty { embyCard }
                    // Re-sorted so the restored card returns to its newest-first position.
                    embyViewed = (rest + restored).sortedByDescending { it.at }
                }
                refreshRecentlyViewed(restart = true)
                rebuildRecentlyViewed()
                refreshContinueWatching()
            }
            else -> {
                // On success the optimistic view already lacks the item, so only a failure needs a
                // rebuild.
                if (result.isFailure) rebuildRecentlyViewed()
            }
        }
    }
}
