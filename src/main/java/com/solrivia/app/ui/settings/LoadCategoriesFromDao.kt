/*
 * Reads categories for one key and database kind directly from the catalog DAO.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.AppGraph
import com.solrivia.app.data.catalog.db.CategoryEntity

internal suspend fun loadCategoriesFromDao(
    graph: AppGraph,
    key: String,
    dbKind: String,
): List<CategoryEntity> {
    return graph.xtreamCatalog.dao.categories(key, dbKind)
}
