package com.solrivia.app.data.catalog

import com.solrivia.app.data.catalog.SourcesRegistry.HomeCatalog
import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.parental.LibraryHides

/** One account's home catalog, failure-contained in an [Outcome]. */
suspend fun SourcesRegistry.perAccountCatalog(
    account: XtreamAccount,
    hides: LibraryHides,
): Outcome<HomeCatalog> = outcomeOf { homeCatalogFor(account, hides) }
