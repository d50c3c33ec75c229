package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtCategory

/** Fetches the live categories from [source]. */
private suspend fun fetchCategories(source: LiveSource): List<XtCategory> = source.categories()
