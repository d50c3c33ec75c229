/*
 * Holds favorite content items grouped into separate movie and series lists.
 */
package com.solrivia.app.ui.home

import com.solrivia.app.data.catalog.ContentItem

data class FavoriteTitleRows(
    val movies: List<ContentItem>,
    val series: List<ContentItem>,
)
