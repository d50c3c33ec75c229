/*
 * Packs the locked and hidden channel and category sets, plus the session-unlock flag, into one
 * MultiParental value.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.parental.CategoryRef
import com.solrivia.app.data.parental.ChannelRef

suspend fun buildMultiParental(
    locked: Set<ChannelRef>,
    hidden: Set<ChannelRef>,
    lockedCats: Set<CategoryRef>,
    hiddenCats: Set<CategoryRef>,
    unlocked: Boolean,
): MultiParental = MultiParental(locked, hidden, lockedCats, hiddenCats, unlocked)
