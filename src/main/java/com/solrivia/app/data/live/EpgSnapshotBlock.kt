/*
 * Extension that returns the EpgSnapshot built by buildEpg for the given day.
 */
package com.solrivia.app.data.live

internal suspend fun CloudTvLiveSource.epgSnapshotBlock(day: String): CloudTvLiveSource.EpgSnapshot =
    buildEpg(day)
