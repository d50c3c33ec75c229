package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtCategory

/** Fetches the live categories from [source]. */
internal suspend fun fetchCategories(source: LiveSource): List<XtCategory> = source.categories()
