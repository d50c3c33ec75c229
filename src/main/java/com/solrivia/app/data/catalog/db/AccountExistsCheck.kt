package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount

/** Checks through the repository whether the account still exists. */
private class AccountExistsCheck(
    private val repository: XtreamCatalogRepository,
    private val account: XtreamAccount,
) {
    /**
     * Each call asks the repository again for the key of the construction-time account.
     */
    suspend operator fun invoke(): Boolean = repository.accountExists(account.key)
}
