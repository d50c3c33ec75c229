/*
 * Lists the library sort orders, which LibraryFilter.toEmby maps to Emby sort field names.
 */
package com.solrivia.app.ui.library

enum class LibrarySort {
    NAME,
    DATE_ADDED,
    YEAR,
    PREMIERE_DATE,
    RATING,
}
