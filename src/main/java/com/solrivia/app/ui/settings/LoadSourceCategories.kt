/*
 * Lists source categories, which loadHiddenNamesInto uses to name hidden live categories.
 */
package com.solrivia.app.ui.settings

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtCategory

internal suspend fun loadSourceCategories(source: LiveSource): List<XtCategory> = source.categories()
