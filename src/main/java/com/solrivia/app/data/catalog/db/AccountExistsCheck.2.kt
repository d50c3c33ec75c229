package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount

/** True while the account row is still present in the database. */
private class AccountExistsCheck(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount
) {
    /**
     * Queried by account key on each call, so a deletion shows up on the next check.
     */
    suspend fun exists(): Boolean = repository.accountExists(account.key)
}
