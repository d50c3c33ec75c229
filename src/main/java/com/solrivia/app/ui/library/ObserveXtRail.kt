/*
 * Feeds each Xtream rail list to XtRailCollector; upstream errors go to ignoreXtRailError and end
 * collection.
 */
package com.solrivia.app.ui.library

import kotlinx.coroutines.flow.catch

private suspend fun LibraryViewModel.observeXtRail(src: XtreamLibrarySource) {
    src
        .railFlow()
        .catch { cause -> ignoreXtRailError(this, cause) }
        .collect(XtRailCollector(this))
}
