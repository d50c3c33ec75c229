/*
 * Ensures the account's Xtream catalog through the repository, forwards the retryFailed flag and
 * returns its status.
 */
package com.solrivia.app.data.catalog

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.catalog.db.XtreamCatalogRepository

internal suspend fun SourcesRegistry.xtCatalogStatus(acc: XtreamAccount, retryFailed: Boolean): XtreamCatalogRepository.Status =
    catalog.ensure(acc, retryFailed = retryFailed)
