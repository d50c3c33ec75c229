/*
 * Suspends until the parental libraryHides flow emits, returning only its first value.
 */
package com.solrivia.app.ui.library

import com.solrivia.app.data.parental.LibraryHides
import kotlinx.coroutines.flow.first

private suspend fun LibraryViewModel.loadLibraryHides(): LibraryHides =
    graph.parental.libraryHides.first()
