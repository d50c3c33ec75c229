package com.solrivia.app.ui.search

import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef

/** Parental-control sets the Search ⋯ menu filters against. */
data class ParentalSets(
    val locked: Set<ChannelRef> = emptySet(),
    val hidden: Set<ChannelRef> = emptySet(),
    val lockedCategories: Set<CategoryRef> = emptySet(),
    val hiddenCategories: Set<CategoryRef> = emptySet(),
)
