package com.solrivia.app.ui.live

// Settles a favorites reorder once its write finished; only acts if the order is still the pending one.
internal class FavoriteOrderCommit(
    private val model: LivePlayerViewModel,
    private val ids: List<Int>,
    private val written: Boolean,
) {
    suspend fun run() {
        // Reference check: a newer reorder replaces pendingOrder, so a stale result must leave
        // everything alone.
        if (model.pendingOrder !== ids) return
        if (written) {
            // Stays pending until carries(storedOrder, ids) holds.
            if (model.carries(model.storedOrder, ids)) model.pendingOrder = null
        } else {
            model.pendingOrder = null
            // Lists are not reset while a channel move is in progress.
            if (model.movingStreamId == null) {
                model.favoriteChannels = model.committedFavorites()
                if (model.selectedCategoryId == "__favorites__") model.activeChannels = model.favoriteChannels
            }
            model.error = "Couldn't save the favorites order"
        }
    }
}
