package com.solrivia.app.data.catalog

import com.solrivia.app.data.accounts.XtreamAccount

/** Whether the account's provider offers catch-up / archive, looked up by the account key. */
suspend fun SourcesRegistry.hasCatchup(account: XtreamAccount): Boolean = hasArchive(account.key)
