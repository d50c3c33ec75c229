/*
 * Forwards each genre list from src.genresFlow(category) into this collector until it completes.
 */
package com.solrivia.app.ui.library

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<List<String>>.collectXtGenres(
    src: XtreamLibrarySource,
    category: String
) {
    emitAll(src.genresFlow(category))
}
