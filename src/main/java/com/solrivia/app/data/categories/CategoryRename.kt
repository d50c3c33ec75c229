package com.solrivia.app.data.categories

import kotlinx.serialization.Serializable

/** One stored rename of a category for an account. */
@Serializable
data class CategoryRename(
    val accountKey: String,
    val kind: String,
    val categoryId: String,
    val name: String,
)
