package com.solrivia.app.ui.library

import com.solrivia.app.data.parental.LibraryHides
import kotlinx.coroutines.flow.FlowCollector

/**
 * Applies each emitted parental hide set to the Xtream rail.
 */
private class XtHidesCollector(
    private val model: LibraryViewModel,
) : FlowCollector<LibraryHides> {
    override suspend fun emit(value: LibraryHides) {
        // Equality check means an unchanged set also skips selection resets and query
        // republishing.
        val hidden = model.hiddenFor(value)
        if (hidden == model.xtHidden) return // same hides → no rail rebuild
        model.xtHidden = hidden
        model.rail = model.shownXtRail()
        // The hidden category is the one on screen: drop the selection. Otherwise
        // republish the query for the current selection.
        if (hidden.contains(model.selectedRailId)) model.selectRail(null) else model.publishXtQuery()
    }
}
