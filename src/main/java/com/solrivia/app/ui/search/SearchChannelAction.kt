package com.solrivia.app.ui.search

/**
 * Available ⋯ actions for a search-result channel row.
 */
enum class SearchChannelAction(val label: String) {
    /**
     * Exactly one is offered per row, chosen by current favorite state.
     */
    ADD_FAVORITE("Add to Favorites"),
    REMOVE_FAVORITE("Remove from Favorites"),
}
