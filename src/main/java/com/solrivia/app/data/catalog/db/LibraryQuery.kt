package com.solrivia.app.data.catalog.db

/**
 * Parameters for a library query.
 */
data class LibraryQuery(
    val accountKey: String,
    val categoryId: String? = null,
    val year: Int? = null,
    val minRating: Double? = null,
    val genre: String? = null,
    val sort: Sort = Sort.NAME,
    val descending: Boolean = false,
    val yearCap: Int,
    /** Category ids excluded from the results. */
    val hiddenCategoryIds: List<String> = emptyList(),
) {
    /**
     * descending reverses the chosen Sort; NAME ascending is the default.
     */
    enum class Sort { NAME, DATE_ADDED, YEAR, RATING }
}
