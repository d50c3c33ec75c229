package com.solrivia.app.data.catalog

import com.solrivia.app.core.Outcome
import com.solrivia.app.core.outcomeOf
import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory

/** This account's categories, failure-contained. */
suspend fun SourcesRegistry.perAccountCategories(account: XtreamAccount): Outcome<List<XtCategory>> =
    outcomeOf { accountLiveCategories(account) }
