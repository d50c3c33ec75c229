/*
 * Reads the stored category rows for one account key and kind from the repository's dao, without
 * any fetch.
 */
package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount

private class CategoriesQuery(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount,
    private val kind: String
) {
    suspend fun run(): List<CategoryEntity> = repository.dao.categories(account.key, kind)
}
