/*
 * Defines the Room table row for one VOD title, stored per account and unique by stream ID within
 * that account.
 */
package com.solrivia.app.data.catalog.db

import androidx.room.Entity
import androidx.room.Index

/**
 * One entry of the account-wide VOD store.
 */
@Entity(
    tableName = "vod",
    primaryKeys = ["accountKey", "streamId"],
    indices = [Index(value = ["accountKey", "categoryId", "pos"])],
)
/**
 * The index on account, category and pos supports reading one category of an account in
 * sort-position order.
 */
data class VodEntity(
    val accountKey: String,
    val streamId: Int,
    val name: String,
    val searchName: String,
    val icon: String,
    val categoryId: String,
    val containerExt: String,
    val rating: Double?,
    val added: Long,
    val year: Int?,
    /** Sort position. */
    val pos: Int,
)
