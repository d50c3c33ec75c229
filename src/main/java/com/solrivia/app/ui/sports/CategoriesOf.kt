package com.solrivia.app.ui.sports

import com.solrivia.app.data.live.LiveSource
import com.solrivia.app.data.xtream.XtCategory

/** Live categories for the account. */
private suspend fun categoriesOf(src: LiveSource): List<XtCategory> = src.categories()
