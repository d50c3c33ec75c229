package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount

/** Checks through the repository whether the account still exists. */
internal class AccountExistsCheck(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount,
) {
    /**
     * Each call asks the repository again for the key of the construction-time account.
     */
    suspend operator fun invoke(): Boolean = repository.accountExists(account.key)

    /**
     * Queried by account key on each call, so a deletion shows up on the next check.
     */
    suspend fun exists(): Boolean = repository.accountExists(account.key)
}
