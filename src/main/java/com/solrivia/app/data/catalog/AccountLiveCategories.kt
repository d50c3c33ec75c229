package com.solrivia.app.data.catalog

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory

/** The account's live categories. */
suspend fun SourcesRegistry.accountLiveCategories(account: XtreamAccount): List<XtCategory> =
    xtream.liveCategories(account)
