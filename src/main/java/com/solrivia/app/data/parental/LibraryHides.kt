package com.solrivia.app.data.parental

/**
 * The set of library categories (VOD or Series by `category_id`) that are
 * concealed, addressable per account.
 */
data class LibraryHides(
    /** VOD movie categories concealed (`category_id`s). */
    val vod: Set<CategoryRef> = emptySet(),
    /** Series categories concealed (`category_id`s). */
    val series: Set<CategoryRef> = emptySet(),
) {
    /**
     * Keeps only refs under [accountKey]; ids are distinct because the set holds each
     * account/category pair once, and the list is empty when none match.
     */
    fun vodIds(accountKey: String): List<String> =
        vod.filter { it.accountKey == accountKey }.map { it.categoryId }

    /**
     * Same account filter as [vodIds], applied to series hides.
     */
    fun seriesIds(accountKey: String): List<String> =
        series.filter { it.accountKey == accountKey }.map { it.categoryId }

    /** True if anything is hidden for [accountKey]. */
    fun has(accountKey: String): Boolean =
        vod.any { it.accountKey == accountKey } || series.any { it.accountKey == accountKey }
}
