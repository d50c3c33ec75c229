package com.solrivia.app.data.live

/**
 * Resets the memo when the stored list's fence moved, then loads the live list from the
 * resolver or, failing that, from the panel list.
 */
internal suspend fun XtreamLiveSource.ensureLiveBody() {
    // A changed fence means the stored list changed; forget the memoised state so the branches
    // below rebuild it.
    val fence = store.fence(account.key)
    if (fence != memoFence) {
        liveFetched = false
        liveHeld = false
        panelListHeld = false
        memoFence = fence
    }
    if (listCurrent()) return
    checkMayFetch()
    if (resolverConfigured) {
        if (liveMemoStale()) {
            val client = resolver!!
            refreshResolverLocked(client, fence)
        }
        // Re-read the fence after the refresh: if it moved, the list was cleared meanwhile, so
        // fail rather than keep state built for the old list.
        check(store.fence(account.key) == fence) { "the channel list was cleared during the refresh" }
        // Checked again because the refresh suspended, so permission may have changed.
        checkMayFetch()
        if (liveHeld) return
        // A stored resolver list that is still usable, even if stale, is held instead of
        // falling back to the panel list.
        val stored = storedResolver()
        if (stored != null && usableStale(stored.fetchedAt)) {
            liveHeld = true
            liveFetchedAt = stored.fetchedAt
            return
        }
    }
    // Reached without a resolver, or when its list is neither held nor usable.
    refreshPanelListLocked(fence)
}
