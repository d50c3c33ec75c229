package com.solrivia.app.data.parental

import android.content.Context
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferencesFactory
import androidx.datastore.preferences.preferencesDataStore

/**
 * Holds the parental-control state in one Preferences DataStore file named "parental".
 */
internal val Context.parentalDataStore by preferencesDataStore(
    name = "parental",
    // A corrupted Preferences file would otherwise throw on read.
    // Reset to an empty store instead.
    corruptionHandler = ReplaceFileCorruptionHandler { PreferencesFactory.createEmpty() },
)

/**
 * Flattens hidden channels, Live categories and VOD/series categories into one list.
 */
fun hiddenRefs(
    channels: Set<ChannelRef>,
    liveCategories: Set<CategoryRef>,
    library: LibraryHides,
): List<HiddenRef> =
    channels.map { HiddenRef(HiddenKind.CHANNEL, it.accountKey, it.streamId.toString()) } +
        liveCategories.map { HiddenRef(HiddenKind.LIVE_CATEGORY, it.accountKey, it.categoryId) } +
        library.vod.map { HiddenRef(HiddenKind.VOD_CATEGORY, it.accountKey, it.categoryId) } +
        library.series.map { HiddenRef(HiddenKind.SERIES_CATEGORY, it.accountKey, it.categoryId) }
