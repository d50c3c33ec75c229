package com.solrivia.app.ui.live

import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef

/**
 * Cross-playlist projection of the parental domain: the locked and hidden
 * channel refs, the locked and hidden category refs, and whether the parental
 * session is currently unlocked.
 */
data class MultiParental(
    val locked: Set<ChannelRef>,
    val hidden: Set<ChannelRef>,
    val lockedCats: Set<CategoryRef>,
    val hiddenCats: Set<CategoryRef>,
    val unlocked: Boolean,
)
