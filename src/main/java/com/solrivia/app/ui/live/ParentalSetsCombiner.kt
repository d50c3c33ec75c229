package com.solrivia.app.ui.live

import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef

/**
 * Transform for [LivePlayerViewModel]'s parental-sets `combine(...)`: packs the four
 * channel/category ref sets into one [ParentalSets].
 */
internal object ParentalSetsCombiner {
    /**
     * Argument order must match the combined flows; both channel sets share a type, as do both
     * category sets, so a swap still compiles.
     */
    fun combine(
        locked: Set<ChannelRef>,
        hidden: Set<ChannelRef>,
        lockedCategories: Set<CategoryRef>,
        hiddenCategories: Set<CategoryRef>,
    ): ParentalSets = ParentalSets(locked, hidden, lockedCategories, hiddenCategories)
}
