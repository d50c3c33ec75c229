/*
 * Snapshots custom category names by awaiting the flow's first emission, ignoring later updates.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.data.categories.CategoryNames
import kotlinx.coroutines.flow.first

internal suspend fun loadCustomCategoryNames(graph: AppGraph): CategoryNames {
    return graph.categoryNames.names.first()
}
