package com.solrivia.app.ui.live

/** Sentinel "category" id for the Favorites row. */
internal const val FAVORITES_CATEGORY = "__favorites__"

/** Sentinel "category" id for the Recently Watched row. */
internal const val RECENT_CATEGORY = "__recent__"

/** Sentinel "category" id for the Search results row. */
internal const val SEARCH_CATEGORY = "__search__"
