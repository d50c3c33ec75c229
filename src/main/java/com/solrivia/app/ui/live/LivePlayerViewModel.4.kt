package com.solrivia.app.ui.live

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solrivia.app.AppGraph
import com.solrivia.app.data.categories.CategoryNames
import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef
import com.solrivia.app.data.parental.ParentalPolicy
import com.solrivia.app.data.xtream.XtCategory
import com.solrivia.app.data.xtream.XtLiveStream
import kotlinx.coroutines.launch

/**
 * Every channel and category ref is keyed by accountKey, so the same id under another account has
 * its own flags.
 */
class LivePlayerViewModel(
    private val graph: AppGraph,
    private val accountKey: String,
) : ViewModel() {

    /** Whether this screen was opened through a deep link. */
    var enteredByDeepLink: Boolean = false
        private set

    /** Clears the deep-link flag once it has been handled. */
    fun consumeDeepLinkEntry() { enteredByDeepLink = false }

    var categories by mutableStateOf<List<XtCategory>>(emptyList()); private set
    /**
     * This keeps the provider's names. Renames and hiding are applied only to the copies made by
     * shownCategories.
     */
    private var loadedCategories: List<XtCategory> = emptyList()
    private var categoryNames: CategoryNames = CategoryNames.EMPTY
    var activeChannels by mutableStateOf<List<XtLiveStream>>(emptyList()); private set
    var favoriteChannels by mutableStateOf<List<XtLiveStream>>(emptyList()); private set
    var recentChannels by mutableStateOf<List<XtLiveStream>>(emptyList()); private set

    /** In-memory favorite check against the current favorites list. */
    fun isFavorite(streamId: Int): Boolean = favoriteChannels.any { it.streamId == streamId }

    /** Loaded categories without the hidden ones, with any rename applied. */
    private fun shownCategories(): List<XtCategory> =
        loadedCategories
            .filter { CategoryRef(accountKey, it.id) !in hiddenCategoryRefs }
            .map { it.copy(name = categoryNames.display(accountKey, "live", it.id, it.name)) }

    /** The provider's own name for a renamed category; null when the category
     *  has no custom name or is not loaded. */
    fun categoryProviderName(categoryId: String): String? {
        // Without a custom name this returns null even when the category is loaded.
        if (categoryNames.custom(accountKey, "live", categoryId) == null) return null
        return loadedCategories.firstOrNull { it.id == categoryId }?.name
    }

    fun renameCategory(categoryId: String, name: String?) {
        if (categoryId.isBlank()) return
        // The provider name is passed along with the rename. It is null when the category is not
        // loaded.
        val original = loadedCategories.firstOrNull { it.id == categoryId }?.name
        viewModelScope.launch {
            graph.categoryNames.rename(accountKey, "live", categoryId, name, original)
        }
    }

    /** Parental lock and hide state: channel-level flags, with category-level
     *  flags cascading down through [ParentalPolicy]. */
    var lockedRefs by mutableStateOf<Set<ChannelRef>>(emptySet()); private set
    var hiddenRefs by mutableStateOf<Set<ChannelRef>>(emptySet()); private set
    var lockedCategoryRefs by mutableStateOf<Set<CategoryRef>>(emptySet()); private set
    var hiddenCategoryRefs by mutableStateOf<Set<CategoryRef>>(emptySet()); private set
    var sessionUnlocked by mutableStateOf(false); private set
    /**
     * A lock only masks the channel until the session is unlocked.
     */
    fun isLockedAndMasked(channel: XtLiveStream): Boolean = isLocked(channel) && !sessionUnlocked
    fun isLocked(channel: XtLiveStream): Boolean = ParentalPolicy.channelLocked(
        accountKey, channel.streamId, channel.categoryId, lockedRefs, lockedCategoryRefs,
    )
    fun isHidden(channel: XtLiveStream): Boolean = ParentalPolicy.channelHidden(
        accountKey, channel.streamId, channel.categoryId, hiddenRefs, hiddenCategoryRefs,
    )

    /** Whether the channel itself is locked, ignoring any lock on its category. */
    fun isChannelLockedDirect(channel: XtLiveStream): Boolean =
        ChannelRef(accountKey, channel.streamId) in lockedRefs

    /** Whether the category itself is locked; a blank id never is. */
    fun isCategoryLocked(categoryId: String): Boolean =
        categoryId.isNotBlank() && CategoryRef(accountKey, categoryId) in lockedCategoryRefs

    /** Whether the category itself is hidden; a blank id never is. */
    fun isCategoryHidden(categoryId: String): Boolean =
        categoryId.isNotBlank() && CategoryRef(accountKey, categoryId) in hiddenCategoryRefs

    /**
     * When nothing is hidden, the same list is returned uncopied; otherwise each channel goes
     * through the channel-plus-category check.
     */
    private fun List<XtLiveStream>.visibleChannels(): List<XtLiveStream> =
        if (hiddenRefs.isEmpty() && hiddenCategoryRefs.isEmpty()) this
        else filter { !isHidden(it) }

    /** Flips one channel's own lock flag and persists it. */
    fun toggleChannelLock(channel: XtLiveStream) {
        val ref = ChannelRef(accountKey, channel.streamId)
        viewModelScope.launch {
            // The new value is the inverse of the set as read inside the coroutine.
            val locked = ref !in lockedRefs
            graph.parental.setChannelLocked(ref, locked)
        }
    }

    /** Flips one channel's own hide flag and persists it. */
    fun toggleChannelHidden(channel: XtLiveStream) {
        val ref = ChannelRef(accountKey, channel.streamId)
        // The current flag is read before launching, so the local pruning below and the persisted
        // value both use the same starting state.
        val hidden = ref in hiddenRefs
        viewModelScope.launch { graph.parental.setChannelHidden(ref, !hidden) }
        if (!hidden) {
            // Drop it from this screen's own live lists right away.
            activeChannels = activeChannels.filter { it.streamId != channel.streamId }
            favoriteChannels = favoriteChannels.filter { it.streamId != channel.streamId }
        }
    }

    /** Flips a category's lock flag and persists it. */
    fun toggleCategoryLock(categoryId: String) {
        // Blank ids are ignored, matching isCategoryLocked, which treats a blank id as never
        // locked.
        if (categoryId.isBlank()) return
        val ref = CategoryRef(accountKey, categoryId)
        viewModelScope.launch {
            val locked = ref !in lockedCategoryRefs
            graph.parental.setCategoryLocked(ref, locked)
        }
    }

    /** Flips a category's hide flag and persists it. */
    fun toggleCategoryHidden(categoryId: String) {
        if (categoryId.isBlank()) return
        val ref = CategoryRef(accountKey, categoryId)
        viewModelScope.launch {
            val hidden = ref !in hiddenCategoryRefs
            graph.parental.setCategoryHidden(ref, hidden)
        }
    }

    /** Stops playback when the playing channel is hidden, or locked while the
     *  session is not unlocked. */
    private fun stopPlayingIfBlocked() {
        val channel = playingChannel ?: return
        // This is the same test as isLockedAndMasked: a locked channel may keep playing once the
        // session is unlocked, but a hidden one never can.
        if (isHidden(channel) || (isLocked(channel) && !sessionUnlocked)) {
            clearPlaying()
        }
    }

}
