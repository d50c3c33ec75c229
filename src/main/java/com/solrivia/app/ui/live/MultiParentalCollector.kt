package com.solrivia.app.ui.live

import kotlinx.coroutines.flow.FlowCollector

class MultiParentalCollector(private val model: MultiviewViewModel) : FlowCollector<MultiParental> {
    override suspend fun emit(value: MultiParental) {
        model.lockedRefs = value.locked
        model.hiddenRefs = value.hidden
        model.lockedCategoryRefs = value.lockedCats
        model.hiddenCategoryRefs = value.hiddenCats
        model.sessionUnlocked = value.unlocked
        // All five fields are assigned before rebuilding, since visibleCategories reads them.
        model.setCategories(model.visibleCategories())
        // Clear every cell whose channel is now blocked or hidden under the new
        // parental state.
        model.cells.forEachIndexed { i, cell ->
            val ch = cell.channel ?: return@forEachIndexed
            if (model.isBlocked(ch) || model.isHidden(ch)) model.clearCell(i)
        }
    }
}
