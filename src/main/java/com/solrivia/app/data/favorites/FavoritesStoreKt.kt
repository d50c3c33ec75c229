package com.solrivia.app.data.favorites

import android.content.Context

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences

import com.solrivia.app.data.xtream.XtLiveStream

/** The favorites preferences DataStore; a corrupted file is replaced with empty preferences. */
internal val Context.favoritesDataStore: DataStore<Preferences> by
    preferencesDataStore(
        name = "favorites",
        corruptionHandler =
            ReplaceFileCorruptionHandler { _: CorruptionException -> emptyPreferences() },
    )

/** Converts an Xtream live stream into a favorite channel for the given account. */
fun XtLiveStream.toFavoriteChannel(accountKey: String): FavoriteChannel =
    FavoriteChannel(
        accountKey,
        streamId,
        name,
        streamIcon,
        num,
        tvArchive,
        categoryId,
    )

/** Favorite channels in guide order: by [FavoriteChannel.rank] (unranked last), then by channel number. */
fun List<FavoriteChannel>.inGuideOrder(): List<FavoriteChannel> =
    sortedWith(compareBy({ it.rank.takeIf { r -> r > 0 } ?: Int.MAX_VALUE }, { it.num }))
