package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.data.cloudtv.CtProfile
import com.solrivia.app.data.favorites.toFavoriteChannel
import com.solrivia.app.data.live.ScheduledRecording
import com.solrivia.app.data.xtream.EpgProgram
import com.solrivia.app.data.xtream.XtLiveStream
import java.util.Collections
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LivePlayerViewModel(
    internal val graph: AppGraph,
    internal val accountKey: String,
) : ViewModel() {

    private companion object {
        /** Serializes favorite-order writes so they reach the store in order. */
        @OptIn(ExperimentalCoroutinesApi::class)
        val favoriteWrites: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
    }

    internal var favoriteOrderDirty = false
    internal var pendingOrder: List<Int>? = null

    /** Reorder mode toggle. Only acts while the favorites category is the active category. */
    fun beginFavoriteMove(streamId: Int) {
        if (selectedCategoryId != "__favorites__") return
        // Ids that aren't in the favorites list leave move mode off.
        if (favoriteChannels.any { it.streamId == streamId }) movingStreamId = streamId
    }

    fun movingRow(): Int? {
        if (selectedCategoryId != "__favorites__") return null
        val id = movingStreamId ?: return null
        // indexOfFirst gives -1 once the moving channel is no longer a favorite; that becomes
        // null.
        return favoriteChannels.indexOfFirst { it.streamId == id }.takeIf { it >= 0 }
    }

    /** Restores the committed favorites order and leaves move mode. */
    internal fun abandonFavoriteMove() {
        movingStreamId = null
        favoriteOrderDirty = false
        favoriteChannels = committedFavorites()
        // The visible list is only replaced while favorites is the active category.
        if (selectedCategoryId == "__favorites__") activeChannels = favoriteChannels
    }

    fun moveFavorite(delta: Int): Int? {
        val from = movingRow() ?: return null
        val list = favoriteChannels.toMutableList()
        val to = from + delta
        // A step past either end is rejected and the list is left unchanged, e.g. row 0 with delta
        // -1 gives -1.
        if (to !in list.indices) return null
        Collections.swap(list, from, to)
        favoriteChannels = list
        activeChannels = list
        favoriteOrderDirty = true
        return to
    }

    fun endFavoriteMove() {
        movingStreamId = null
        // If no swap happened since the move began, nothing is written.
        if (!favoriteOrderDirty) return
        favoriteOrderDirty = false
        val ids = favoriteChannels.map { it.streamId }
        pendingOrder = ids
        // App-scoped so the write outlives this view model.
        graph.appScope.launch(favoriteWrites) {
            // A failed write becomes saved = false instead of an exception escaping into the app
            // scope.
            val saved = runCatching { graph.favorites.reorderChannels(accountKey, ids) }.isSuccess
            // pendingOrder and the Compose state are updated on the main thread, like the rest of
            // this view model.
            withContext(Dispatchers.Main.immediate) {
                // Reference identity, not equality: only the most recent write's result is
                // applied, so an older write finishing late can't clear or revert a newer order,
                // even one with the same ids.
                if (pendingOrder === ids) {
                    pendingOrder = null
                    // On failure the on-screen order falls back to the stored one.
                    if (!saved) {
                        favoriteChannels = committedFavorites()
                        if (selectedCategoryId == "__favorites__") activeChannels = favoriteChannels
                    }
                }
            }
        }
    }

    /** Remove one channel from Recent. */
    fun removeFromRecent(channel: XtLiveStream) {
        viewModelScope.launch {
            if (runCatching { graph.recentChannels.remove(accountKey, channel.streamId) }.isFailure) {
                setError("Couldn't remove the channel from Recent")
            }
        }
    }

    /** Clear every recent channel for this account. */
    fun clearRecent() {
        viewModelScope.launch {
            if (runCatching { graph.clearChannelHistory(accountKey) }.isFailure) {
                setError("Couldn't clear Recent")
            }
        }
    }

    fun toggleFavorite(channel: XtLiveStream) {
        viewModelScope.launch {
            graph.favorites.toggleChannel(channel.toFavoriteChannel(accountKey))
            // Carry the local toggle to the linked CloudTV favorites.
            graph.cloudTvFavoritesSync.scheduleSync(accountKey)
        }
    }

    var profilePick by mutableStateOf<List<CtProfile>?>(null)
        internal set

    internal var profileAccountName: String? = null

    val profilePickAccountName: String?
        get() = profileAccountName

    /** Commit the user's profile choice to the CloudTV favorites sync. */
    fun chooseProfile(profile: CtProfile) {
        // The picker closes at once; the choice is saved in the app scope so it isn't cancelled
        // with this view model.
        profilePick = null
        graph.appScope.launch { graph.cloudTvFavoritesSync.choose(accountKey, profile) }
    }

    /** Dismiss the profile picker. */
    fun dismissProfilePick() {
        profilePick = null
    }

    var selectedCategoryId by mutableStateOf<String?>(null)
        private set

    var playingChannel by mutableStateOf<XtLiveStream?>(null)
        private set

    private var previousChannel by mutableStateOf<XtLiveStream?>(null)

    /** The recall target, or null when there is none or it is hidden. */
    val recallChannel: XtLiveStream?
        get() = previousChannel?.takeIf { !isHidden(it) }

    var catchupProgram by mutableStateOf<EpgProgram?>(null)
        private set

    val isCatchup: Boolean
        get() = catchupProgram != null

    var supportsCatchup by mutableStateOf(false)
        private set

    var canRecord by mutableStateOf(false)
        private set

    var scheduledByChannel by mutableStateOf<Map<Int, List<ScheduledRecording>>>(emptyMap())
        private set
}
