package com.solrivia.app.data.catalog.db

/**
 * Read the stored categories for a (playlist, kind).
 */
internal suspend fun XtreamCatalogRepository.loadStoredCategories(
    accountKey: String,
    kind: String,
): List<CategoryEntity> = dao.categories(accountKey, kind)
