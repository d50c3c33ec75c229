/*
 * Fetches the category list from the given live source.
 */
package com.solrivia.app.ui.live

import com.solrivia.app.data.live.LiveSource

suspend fun loadCategories(source: LiveSource) = source.categories()
