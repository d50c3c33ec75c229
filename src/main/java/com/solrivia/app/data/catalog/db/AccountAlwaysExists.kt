package com.solrivia.app.data.catalog.db

/** An existence check under which the account is always there. */
private class AccountAlwaysExists {
    /**
     * The key is never read, so even an unknown key yields true.
     */
    @Suppress("RedundantSuspendModifier") // suspend to fit the suspend function type
    suspend operator fun invoke(key: String): Boolean = true
}
