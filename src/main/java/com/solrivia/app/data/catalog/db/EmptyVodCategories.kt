package com.solrivia.app.data.catalog.db

import com.solrivia.app.data.accounts.XtreamAccount
import com.solrivia.app.data.xtream.XtCategory

/** A VOD-category source that yields no categories. */
private class EmptyVodCategories {
    /**
     * The account is never read, so every call yields an empty list.
     */
    @Suppress("RedundantSuspendModifier") // suspend to fit the suspend function type
    suspend operator fun invoke(account: XtreamAccount): List<XtCategory> = emptyList()
}
