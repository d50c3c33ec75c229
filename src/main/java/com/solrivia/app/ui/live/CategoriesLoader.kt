package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtCategory

/** Loads the source's categories for the sidebar. */
internal class CategoriesLoader(private val src: LiveSource) {
    /**
     * Returns the source's list as is; failures propagate to the caller.
     */
    suspend fun load(): List<XtCategory> = src.categories()
}
