package com.solrivia.app.data.parental

/**
 * The pure decisions behind the parental layer: which channels count as locked for play, which
 * are hidden from listings, the blocked-skipping zap move, and EPG visibility.
 */
object ParentalPolicy {

    /**
     * True when a channel may not play without the PIN. Locks cascade from the category (a locked
     * genre restricts all its channels) in addition to per-channel marks. [categoryId] is the
     * channel's own category id; a blank id never matches a category lock.
     */
    fun channelLocked(
        accountKey: String,
        streamId: Int,
        categoryId: String,
        locked: Set<ChannelRef>,
        lockedCategories: Set<CategoryRef>,
    ): Boolean =
        locked.contains(ChannelRef(accountKey, streamId)) ||
            (categoryId.isNotBlank() && lockedCategories.contains(CategoryRef(accountKey, categoryId)))

    /** True when a channel is hidden from listings (channel hide or its category hidden). */
    fun channelHidden(
        accountKey: String,
        streamId: Int,
        categoryId: String,
        hidden: Set<ChannelRef>,
        hiddenCategories: Set<CategoryRef>,
    ): Boolean =
        hidden.contains(ChannelRef(accountKey, streamId)) ||
            (categoryId.isNotBlank() && hiddenCategories.contains(CategoryRef(accountKey, categoryId)))

    /**
     * The next index stepping from [current] by [delta] (wrapping), skipping indices [blocked]
     * wants left out. Returns null when no index in [0, size) is allowed, so a zap never lands on
     * nothing.
     */
    fun nextPlayable(size: Int, current: Int, delta: Int, blocked: (Int) -> Boolean): Int? {
        // A zero delta would never move, so it is treated as having no target.
        if (size <= 0 || delta == 0) return null
        var probe = current
        // At most size probes, so this ends even when every index is blocked. With delta 1 or -1,
        // current itself is tried last.
        repeat(size) {
            // The double modulo keeps the result in [0, size) for negative steps. With size 5,
            // probe 0 and delta -1: (-1 % 5 + 5) % 5 = 4.
            probe = ((probe + delta) % size + size) % size
            if (!blocked(probe)) return probe
        }
        return null
    }

    /** A locked channel shows its EPG only once the PIN has been entered this session. */
    fun epgVisible(locked: Boolean, sessionUnlocked: Boolean): Boolean = !locked || sessionUnlocked
}
