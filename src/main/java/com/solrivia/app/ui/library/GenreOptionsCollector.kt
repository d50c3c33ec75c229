/*
 * Stores each emitted genre list in the model's genreOptions, replacing the previous value.
 */
package com.solrivia.app.ui.library

import kotlinx.coroutines.flow.FlowCollector

private class GenreOptionsCollector(
    private val model: LibraryViewModel
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        model.genreOptions = value
    }
}
