/*
 * Holds user-chosen category names as an immutable list, with lookups going through a lazily built
 * map keyed by account, kind and category id. renamed and withoutAccount return new instances
 * instead of changing this one, and display falls back to the provider's name.
 */
package com.solrivia.app.data.categories

/** User-facing category names, keyed by provider identity (account, kind, category id). */
data class CategoryNames(
    val entries: List<CategoryRename> = emptyList(),
) {
    fun custom(accountKey: String, kind: String, categoryId: String): String? {
        return byKey[Triple(accountKey, kind, categoryId)]
    }

    fun display(accountKey: String, kind: String, categoryId: String, original: String): String =
        custom(accountKey, kind, categoryId) ?: original

    fun renamed(
        accountKey: String,
        kind: String,
        categoryId: String,
        name: String?,
        original: String? = null,
    ): CategoryNames {
        // Dropping the key's old entry first makes a rename replace any earlier one.
        val retained = entries.filterNot {
            it.accountKey == accountKey && it.kind == kind && it.categoryId == categoryId
        }
        val normalized = name.normalized()
        // A blank id, an empty name or one matching the normalized original clears the rename; "
        // News   HD " against "News HD" removes it.
        return if (categoryId.isBlank() || normalized.isEmpty() || normalized == original.normalized()) {
            CategoryNames(retained)
        } else {
            CategoryNames(retained + CategoryRename(
                accountKey,
                kind,
                categoryId,
                normalized.take(MAX_LENGTH).trim(),
            ))
        }
    }

    fun withoutAccount(accountKey: String): CategoryNames =
        CategoryNames(entries.filterNot { it.accountKey == accountKey })

    /**
     * With duplicate keys in entries, associate keeps the last one.
     */
    private val byKey: Map<Triple<String, String, String>, String> by lazy {
        entries.associate { Triple(it.accountKey, it.kind, it.categoryId) to it.name }
    }

    private fun String?.normalized(): String =
        orEmpty().trim().replace(Regex("\\s+"), " ")

    companion object { const val MAX_LENGTH = 60 }
}
