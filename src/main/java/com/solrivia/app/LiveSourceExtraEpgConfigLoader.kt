package com.solrivia.app

import com.solrivia.app.data.epg.ExtraEpgConfig

/**
 * Extra-EPG config for a live source's account; flagged as owned when the current portal
 * binding owns the account.
 */
internal class LiveSourceExtraEpgConfigLoader(private val graph: AppGraph, private val accountKey: String) :
    suspend () -> ExtraEpgConfig {
    /**
     * Ownership is re-read on each call; a missing binding or key list means not owned.
     */
    override suspend fun invoke() = graph.extraEpgStore.snapshot(
        accountKey,
        graph.portal.currentNow()?.ownedAccountKeys?.contains(accountKey) == true,
    )

}
