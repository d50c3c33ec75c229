package com.solrivia.app.ui.live

import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef

/**
 * The screen's parental sets: locked and hidden channels and categories.
 */
internal data class ParentalSets(
    val locked: Set<ChannelRef>,
    val hidden: Set<ChannelRef>,
    val lockedCategories: Set<CategoryRef>,
    val hiddenCategories: Set<CategoryRef>,
)
