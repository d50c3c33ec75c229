package com.solrivia.app

import com.solrivia.app.data.epg.ExtraEpgConfig

/**
 * Extra-EPG config for a CloudTV live source; flagged as owned when the current portal
 * binding owns the account.
 */
internal class CloudTvLiveSourceConfigLoader(private val graph: AppGraph, private val accountKey: String) :
    suspend () -> ExtraEpgConfig {
    /**
     * No current portal binding, or no owned key list, counts as not owned.
     */
    override suspend fun invoke() = graph.extraEpgStore.snapshot(
        accountKey,
        graph.portal.currentNow()?.ownedAccountKeys?.contains(accountKey) == true,
    )

}
