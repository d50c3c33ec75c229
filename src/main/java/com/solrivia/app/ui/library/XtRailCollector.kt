package com.solrivia.app.ui.library

import kotlinx.coroutines.flow.FlowCollector

internal class XtRailCollector(
    private val model: LibraryViewModel,
) : FlowCollector<List<RailEntry>> {
    override suspend fun emit(value: List<RailEntry>) {
        model.xtFullRail = value
        model.rail = model.shownXtRail()
        // Drop the selection the moment the shown rail no longer keeps it.
        val selected = model.selectedRailId
        // A null selection is never reset; keptSelection checks the filtered rail, not xtFullRail.
        if (selected != null &&
            XtreamLibrarySource.keptSelection(
                selected,
                model.rail,
            ) == null
        ) {
            model.selectRail(null)
        }
    }
}
