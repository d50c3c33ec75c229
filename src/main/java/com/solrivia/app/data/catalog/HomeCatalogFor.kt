package com.solrivia.app.data.catalog

import com.solrivia.app.data.catalog.SourcesRegistry.HomeCatalog
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.parental.LibraryHides

/** This account's home catalog, filtered by [hides]. */
suspend fun SourcesRegistry.homeCatalogFor(account: XtreamAccount, hides: LibraryHides): HomeCatalog =
    homeCatalog(account, hides)
