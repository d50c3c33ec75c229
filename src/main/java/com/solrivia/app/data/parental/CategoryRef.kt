package com.solrivia.app.data.parental

import kotlinx.serialization.Serializable

/**
 * Addresses a category by its `category_id`, scoped to an account.
 * Used for category-level hides.
 */
@Serializable
data class CategoryRef(val accountKey: String, val categoryId: String)
