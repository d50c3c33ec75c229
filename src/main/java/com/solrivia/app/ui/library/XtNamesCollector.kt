/*
 * Stores each category-names value on the model, then rebuilds the shown Xtream rail using it.
 */
package com.solrivia.app.ui.library

import com.solrivia.app.data.categories.CategoryNames
import kotlinx.coroutines.flow.FlowCollector

private class XtNamesCollector(
    private val model: LibraryViewModel,
) : FlowCollector<CategoryNames> {
    override suspend fun emit(value: CategoryNames) {
        model.xtNames = value
        model.rail = model.shownXtRail()
    }
}
