package com.solrivia.app.data.catalog.db

/**
 * Kategória (csoport) egy fiók adott tartalomtípusán belül; [position] a
 * megjelenítési sorrend.
 */
data class CategoryEntity(
    val accountKey: String,
    val kind: String,
    val categoryId: String,
    val name: String,
    val position: Int,
)
