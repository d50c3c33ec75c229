package com.solrivia.app.data.catalog.db

import androidx.room.Entity
import androidx.room.Index

/**
 * One series of the account-wide series store.
 *
 * [seriesId] is the content ID. [searchName] is precomputed at write.
 */
@Entity(
    tableName = "series",
    primaryKeys = ["accountKey", "seriesId"],
    indices = [
        Index(value = ["accountKey", "categoryId", "pos"]),
        Index(value = ["accountKey", "genreNorm"]),
    ],
)
/**
 * seriesId is unique only per account. The indexes serve one category listed in pos order and
 * lookup by genreNorm.
 */
data class SeriesEntity(
    val accountKey: String,
    val seriesId: Int,
    val name: String,
    val searchName: String,
    val cover: String,
    val categoryId: String,
    val lastModified: Long,
    val addedKey: Long,
    val genreNorm: String,
    /** Display genre. */
    val genre: String,
    val year: Int?,
    val rating: Double?,
    /** Sort position. */
    val pos: Int,
)
